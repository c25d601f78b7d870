package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * How a dimension column of an extension data area floats: either it is fixed to one member, or
 * its rows take the members of the scopes; and how the members are shown.
 */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private final FloatMemDisplayPattern floatMemDisplayPattern;
    private IDimMember member;
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(0);

    public FloatDimInfo(Dimension dimension, FloatMemDisplayPattern floatMemDisplayPattern) {
        this.dimension = dimension;
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    /** Whether the column is fixed to one member rather than floating over scopes. */
    public boolean isFixMember() {
        // A set member wins over the scopes: the column counts as fixed even when dynaMembScopes
        // is not empty.
        return member != null;
    }

    public IDimMember getMember() {
        return member;
    }

    public void setMember(IDimMember member) {
        this.member = member;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    /**
     * The given list is kept as it is, so later changes the caller makes to it show here.
     */
    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes;
    }
}
