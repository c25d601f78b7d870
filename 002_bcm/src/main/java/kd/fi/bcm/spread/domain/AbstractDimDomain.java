package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * The dimensions a part of a sheet's filter (view point or page) holds, each with its members.
 */
public abstract class AbstractDimDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IDimension> dimensions = new ArrayList<>(8);

    public void addDimension(IDimension dimension) {
        // The order of adding is the order of getDimensions and getAllMembers. Duplicates are
        // kept.
        dimensions.add(dimension);
    }

    public List<IDimension> getDimensions() {
        // Returns the live list, so changes to it change this domain.
        return dimensions;
    }

    /**
     * The members of all dimensions, in dimension order.
     */
    public List<IDimMember> getAllMembers() {
        List<IDimMember> members = new ArrayList<>(dimensions.size());
        for (IDimension dimension : dimensions) {
            // Each dimension's member list must be non-null here, because addAll throws on null.
            members.addAll(dimension.getMembers());
        }
        return members;
    }
}
