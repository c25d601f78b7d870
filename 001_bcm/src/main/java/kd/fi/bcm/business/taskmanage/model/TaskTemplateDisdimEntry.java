package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One distribution filter of a task template (entry disdimentry of bcm_tasktemplate): the dimension,
 * a member or a property value, and the range that widens it.
 */
public class TaskTemplateDisdimEntry {

    private final Long disdimensionid;
    private final Long memberid;
    private final Long propertyvalue;
    private final int range;

    /**
     * Copied from the entry when built; later changes to the entry are not seen.
     */
    public TaskTemplateDisdimEntry(DynamicObject entry) {
        this.disdimensionid = entry.getLong("disdimension.id");
        // memberid is read directly as a value; the dimension is read through its reference's id.
        this.memberid = entry.getLong("memberid");
        this.propertyvalue = entry.getLong("propertyvalue");
        // Kept as a number here, while TaskRecordTplModel holds its range as text.
        this.range = entry.getInt("range");
    }

    public Long getDisdimensionid() {
        return disdimensionid;
    }

    public Long getMemberid() {
        return memberid;
    }

    public Long getPropertyvalue() {
        return propertyvalue;
    }

    public int getRange() {
        return range;
    }
}
