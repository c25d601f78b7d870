package kd.fi.bcm.spread.domain;

/**
 * The page dimensions of a sheet's filter.
 */
public class PageDimDomain extends AbstractDimDomain {

    /**
     * Fixed so that stored serialized filters still read after the class changes.
     */
    private static final long serialVersionUID = 1L;
}
