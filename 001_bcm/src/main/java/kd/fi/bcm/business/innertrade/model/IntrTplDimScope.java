package kd.fi.bcm.business.innertrade.model;

import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;

/**
 * The member scope a template sets on one of its fields: the members (or enum values) allowed,
 * whether the value is fixed, and how members are shown. Null member sets mean no scope is set.
 */
public class IntrTplDimScope {

    private IntrDimDisplayModeEnum displayMode;
    /**
     * This is a primitive, so it is false unless set.
     */
    private boolean fix;
    /**
     * Null means no member scope is set on the field.
     */
    private Set<Long> memberIds;
    /** memberIds plus the source member of every shared member among them. */
    private Set<Long> allMemberIds;
    private List<Object> enumList;

    public IntrDimDisplayModeEnum getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(IntrDimDisplayModeEnum displayMode) {
        this.displayMode = displayMode;
    }

    public boolean isFix() {
        return fix;
    }

    public void setFix(boolean fix) {
        this.fix = fix;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public Set<Long> getAllMemberIds() {
        return allMemberIds;
    }

    public void setAllMemberIds(Set<Long> allMemberIds) {
        this.allMemberIds = allMemberIds;
    }

    public List<Object> getEnumList() {
        return enumList;
    }

    @SuppressWarnings("unchecked")
    public void setEnumList(List<?> enumList) {
        // Keeps the caller's list itself, not a copy. The cast only widens the element type for
        // reading.
        this.enumList = (List<Object>) enumList;
    }
}
