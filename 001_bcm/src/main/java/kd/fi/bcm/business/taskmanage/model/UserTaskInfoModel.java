package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One step of a user task (bcm_usertaskinfo): the activity it stands at, with its user task.
 */
public class UserTaskInfoModel {

    private final Long activity;
    private final UserTaskModel userTaskModel;

    private UserTaskInfoModel(DynamicObject info, DynamicObject usertask) {
        this.activity = info.getLong("activity.id");
        // The user task model is built from the fully loaded user task, not from a query row.
        this.userTaskModel = new UserTaskModel(usertask);
    }

    /** The step with that id and its user task. */
    public static UserTaskInfoModel dynToModel(Long userTaskInfoId) {
        // Two loads: first the step, then the user task it points to.
        DynamicObject info = BusinessDataServiceHelper.loadSingle(userTaskInfoId, "bcm_usertaskinfo");
        // The step's usertask reference gives the id of the user task to load.
        DynamicObject usertask = BusinessDataServiceHelper.loadSingle(info.getLong("usertask.id"), "bcm_usertask");
        return new UserTaskInfoModel(info, usertask);
    }

    public Long getActivity() {
        return activity;
    }

    public UserTaskModel getUserTaskModel() {
        return userTaskModel;
    }
}
