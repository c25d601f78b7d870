package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A viewpoint dimension of a template: a dimension the whole sheet is fixed to one member of.
 */
public class ViewPointDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private final Member member;

    public ViewPointDimensionEntry(Dimension dimension, Member member) {
        this.dimension = dimension;
        this.member = member;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Member getMember() {
        return member;
    }
}
