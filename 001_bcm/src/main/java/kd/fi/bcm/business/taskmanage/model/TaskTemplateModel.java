package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A task template (bcm_tasktemplate): its model, the template it was made from (comefrom), the
 * member tree entity it distributes on and its distribution filters (entry disdimentry).
 */
public class TaskTemplateModel {

    /** Kind of task template (bcm_tasktemplate.type). */
    public enum TypeEnum {
        /**
         * The code is compared as text with bcm_tasktemplate.type.
         */
        MERGE("2");

        private final String code;

        TypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final Long modelId;
    private final Long comeFrom;
    private final String disdimensionentity;
    private final List<TaskTemplateDisdimEntry> taskTemplateDisdim = new ArrayList<>();

    public TaskTemplateModel(DynamicObject template) {
        this.modelId = template.getLong("model.id");
        // The id of the template this one was made from, read through the reference.
        this.comeFrom = template.getLong("comefrom.id");
        this.disdimensionentity = template.getString("disdimensionentity");
        // Entries keep the order of disdimentry.
        for (DynamicObject entry : template.getDynamicObjectCollection("disdimentry")) {
            taskTemplateDisdim.add(new TaskTemplateDisdimEntry(entry));
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getComeFrom() {
        return comeFrom;
    }

    public String getDisdimensionentity() {
        return disdimensionentity;
    }

    public List<TaskTemplateDisdimEntry> getTaskTemplateDisdim() {
        // The live list, so changes made by a caller reach this model.
        return taskTemplateDisdim;
    }
}
