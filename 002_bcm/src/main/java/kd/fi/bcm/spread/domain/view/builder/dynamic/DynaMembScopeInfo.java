package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimMember;

/**
 * The member a line of a base point takes its members from.
 */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDimMember member;
    /**
     * 0 when built without a range type.
     */
    private int rangeType;
    /**
     * False unless the three-argument constructor sets it; there is no setter.
     */
    private boolean propValue;

    public DynaMembScopeInfo(IDimMember member) {
        this.member = member;
    }

    /** The members of the range (a RangeEnum value) around the member. */
    public DynaMembScopeInfo(IDimMember member, int rangeType) {
        this(member);
        this.rangeType = rangeType;
    }

    /** As above; with propValue the "member" is a defined property value, not a dimension member. */
    public DynaMembScopeInfo(IDimMember member, int rangeType, boolean propValue) {
        this(member, rangeType);
        this.propValue = propValue;
    }

    public int getRangeType() {
        return rangeType;
    }

    public boolean isPropValue() {
        return propValue;
    }

    public IDimMember getMember() {
        return member;
    }
}
