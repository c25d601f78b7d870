// Stand-in for the host platform's grouping of a data set.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    /** One row per group: the group fields, then the sums. */
    DataSet finish();
}
