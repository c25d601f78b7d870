// Stand-in for the host platform's custom input of a data set (rows a plug-in supplies itself).
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    /** The rows, one Object[] per row in the field order of getRowMeta(). */
    Iterator<Object[]> createIterator();

    void close();

    RowMeta getRowMeta();
}
