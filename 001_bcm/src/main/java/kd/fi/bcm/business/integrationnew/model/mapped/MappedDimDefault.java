package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a mapping with its default members (none for a dimension a combined mapping
 * pairs with a source).
 */
public class MappedDimDefault {

    private final MappedDimItem dimItem;
    private final List<MappedDefaultVal> defVals = new ArrayList<>(2);

    public MappedDimDefault(MappedDimItem dimItem) {
        this.dimItem = dimItem;
    }

    public MappedDimItem getDimItem() {
        return dimItem;
    }

    public List<MappedDefaultVal> getDefVals() {
        // This is the live list, and defaults are added through it. OlapOutput uses only the first
        // one.
        return defVals;
    }
}
