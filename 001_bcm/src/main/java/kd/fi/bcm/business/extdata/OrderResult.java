package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;

/**
 * A query data set made ready for sorting: the data set (joined with the sort sequences it
 * needs), its order by items and the sequence fields the group by has to keep.
 */
class OrderResult {

    private final DataSet ds;
    private final String[] order;
    private final String[] groupby;

    /**
     * The arrays are kept as given, not copied.
     */
    OrderResult(DataSet ds, String[] order, String[] groupby) {
        this.ds = ds;
        this.order = order;
        this.groupby = groupby;
    }

    DataSet getDs() {
        return ds;
    }

    String[] getOrder() {
        return order;
    }

    String[] getGroupby() {
        return groupby;
    }
}
