package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An activity of a task template (bcm_tasktplactivity).
 */
public class TaskTemplateActModel {

    private final boolean cycletable;

    private TaskTemplateActModel(DynamicObject activity) {
        // Read once when built; later changes to the stored activity are not seen.
        this.cycletable = activity.getBoolean("iscycletable");
    }

    /** The activity with that id. */
    public static TaskTemplateActModel dynToModel(Long activityId) {
        // Loads the whole activity to read a single flag.
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(activityId, "bcm_tasktplactivity");
        return new TaskTemplateActModel(activity);
    }

    /** Whether the activity's reports are filled through cycle tables. */
    public boolean isCycletable() {
        return cycletable;
    }
}
