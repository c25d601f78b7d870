// Stand-in for the host platform's join of two data sets.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** The fields of the result; without it, all fields of both sides. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
