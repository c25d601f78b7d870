/*
 * Holds the ids of a user task row and of its member and task record, read once in the
 * constructor; the fields are final, so a model never changes after it is built.
 */
package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A user task (bcm_usertask): one organization's (member's) share of a task record.
 */
public class UserTaskModel {

    private final Long id;
    private final Long member;
    private final Long taskrecord;

    public UserTaskModel(DynamicObject usertask) {
        this.id = usertask.getLong("id");
        this.member = usertask.getLong("member.id");
        this.taskrecord = usertask.getLong("taskrecord.id");
    }

    public Long getId() {
        return id;
    }

    public Long getMember() {
        return member;
    }

    public Long getTaskrecord() {
        return taskrecord;
    }
}
