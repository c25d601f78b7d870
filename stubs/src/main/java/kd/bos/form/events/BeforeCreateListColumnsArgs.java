// Stand-in for the host platform's arguments of a list creating its columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    /** The columns the list will show; plug-ins change them in place. */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
