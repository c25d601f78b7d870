package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A row dimension of a data area: the dimension and the members (with their ranges) its rows take.
 */
public class RowDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    /**
     * Members are kept in row order, each with its own scope; the list is returned live for
     * filling.
     */
    private final List<Member> members = new ArrayList<>(8);

    public RowDimensionEntry(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public List<Member> getMembers() {
        return members;
    }
}
