package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * A member a spread cell or filter carries: its name, number, short name (null when not known) and
 * its dimension.
 */
public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String number;
    private final String simpleName;
    private final IDimension dimension;

    public DimMember(String name, String number, String simpleName, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.simpleName = simpleName;
        this.dimension = dimension;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }
}
