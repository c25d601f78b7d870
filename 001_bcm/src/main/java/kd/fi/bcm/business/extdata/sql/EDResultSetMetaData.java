package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of an extension data result, in row value order.
 */
public class EDResultSetMetaData {

    private final List<EDColumn> colMetaDatas = new ArrayList<>(16);

    public void addColumnMeta(String mdName) {
        // The index is the list size before adding, so colIndex always equals the column's
        // position in the row values.
        colMetaDatas.add(new EDColumn(mdName, colMetaDatas.size()));
    }

    public List<EDColumn> getColMetaDatas() {
        return colMetaDatas;
    }

    /**
     * -1 when there is no such column.
     */
    public int getColIndex(String mdName) {
        // Linear scan. When names repeat, the first column with the name wins.
        for (EDColumn column : colMetaDatas) {
            if (column.getMdName().equals(mdName)) {
                return column.getColIndex();
            }
        }
        return -1;
    }
}
