package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimension;

/**
 * A line of a base point: whether it floats (its members spread into rows or columns) and the
 * member scopes it holds; a line that does not float fixes its members for the whole floating area.
 */
public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean floated;
    /**
     * The live list; scopes are added to what getDynaMembScopes returns.
     */
    private final List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(4);

    public BasePointInnerLineInfo(boolean floated) {
        this.floated = floated;
    }

    public boolean isFloated() {
        return floated;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    /**
     * The dimension of the line: that of its members (null while it holds none).
     */
    public IDimension getDimension() {
        // The first scope alone decides the dimension; scopes added later do not change it.
        return dynaMembScopes.isEmpty() ? null : dynaMembScopes.get(0).getMember().getDimension();
    }
}
