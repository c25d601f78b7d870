// Stand-in for the host platform's grouping of a data set.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    /** The largest value of the field in each group (the field keeps its name). */
    GroupbyDataSet max(String field);

    /** One row per group: the group fields, then the sums and maximums in the order asked. */
    DataSet finish();
}
