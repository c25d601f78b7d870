// Stand-in for the host platform's rows selected in a list picker.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** The ids of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        Object[] ids = new Object[size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = get(i).getPrimaryKeyValue();
        }
        return ids;
    }
}
