package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A page dimension of a template: the dimension and the members the page may switch between.
 */
public class PageDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    /**
     * Members are kept in the order added, which for a template row is the order of its
     * pagedimentry rows.
     */
    private final List<Member> members = new ArrayList<>(4);

    public PageDimensionEntry(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * The list is returned live for filling.
     */
    public List<Member> getMembers() {
        return members;
    }
}
