// Stand-in for the host platform's row filter of a data set.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** true keeps the row. */
    public abstract boolean test(Row row);
}
