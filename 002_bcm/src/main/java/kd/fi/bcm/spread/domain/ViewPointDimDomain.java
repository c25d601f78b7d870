package kd.fi.bcm.spread.domain;

/**
 * The view-point dimensions of a sheet's filter.
 */
public class ViewPointDimDomain extends AbstractDimDomain {

    /**
     * Fixed so that stored serialized filters still read after the class changes.
     */
    private static final long serialVersionUID = 1L;
}
