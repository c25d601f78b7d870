// Stand-in for the host platform's join of two data sets.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** The fields of the result; without it, all fields of both sides. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    /** The fields of the result, each taken from the left side when it has the field, else from the right. */
    JoinDataSet select(String[] fields);

    DataSet finish();
}
