package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A filter dimension of a template: a dimension the report's common filter sets members for.
 */
public class FilterDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the dimension is held. Its members come from the report's common filter, not from the
     * template.
     */
    private final Dimension dimension;

    public FilterDimensionEntry(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
