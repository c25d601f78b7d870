package kd.fi.bcm.spread.domain;

/**
 * The column dimensions of a data area of a sheet.
 */
public class ColumnDimDomain extends AbstractDimDomain {

    /**
     * Fixed so that serialized forms stay readable after the class changes.
     */
    private static final long serialVersionUID = 1L;
}
