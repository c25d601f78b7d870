/*
 * Builds, for one model, a single unsaved bcm_adjustbiztypeconfig row for a parameter number, with
 * one entry row per child option carrying its business type value, show flag, description and name
 * (used for both the preset and the shown name). The caller decides when to save the returned row.
 */
package kd.fi.bcm.business.config;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

/**
 * The child options of a parameter as one bcm_adjustbiztypeconfig row per model, one entry row per
 * option with its default.
 */
public class BatchConfigModel {

    private final String number;
    private final List<ChildConfigEnum> children;

    public BatchConfigModel(String number, List<ChildConfigEnum> children) {
        this.number = number;
        this.children = children;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A new option row of the model.
     */
    public DynamicObject[] toDy(Object modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_adjustbiztypeconfig");
        // The model id may be any object whose text is a long, such as a Long or a numeric String;
        // other text throws NumberFormatException.
        dy.set("model", Long.parseLong(modelId.toString()));
        dy.set("number", number);
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        for (ChildConfigEnum child : children) {
            // Each new entry is added to the end of the row's collection, so entry rows keep the
            // order of the children list.
            DynamicObject entry = entries.addNew();
            entry.set("businesstypevalue", child.getBusinesstypevalue());
            entry.set("isshow", child.isConfig());
            entry.set("presetname", child.getName());
            entry.set("showname", child.getName());
            entry.set("entrydescription", child.getDescription());
        }
        return new DynamicObject[]{dy};
    }
}
