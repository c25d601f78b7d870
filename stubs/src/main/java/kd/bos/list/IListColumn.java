// Stand-in for the host platform's column of a list.
package kd.bos.list;

public interface IListColumn {

    /** The field the column shows, e.g. "orgcur.name". */
    String getListFieldKey();

    /** Whether the cell is a link that opens the row. */
    void setHyperlink(boolean hyperlink);
}
