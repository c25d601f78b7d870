package kd.fi.bcm.spread.domain.view.builder.extend;

/**
 * How the rows of an extension data area are sorted by one field.
 */
public class SortInfo {

    private final String sortField;
    private final SortType sortType;
    private int sortpriority;

    public SortInfo(String sortField, SortType sortType) {
        this.sortField = sortField;
        this.sortType = sortType;
    }

    public String getSortField() {
        return sortField;
    }

    public SortType getSortType() {
        return sortType;
    }

    public enum SortType {
        NO,
        ASC,
        DESC,
        MEMB
    }

    /**
     * Lower sorts first when several fields sort the rows.
     */
    public int getSortpriority() {
        return sortpriority;
    }

    public void setSortpriority(int sortpriority) {
        this.sortpriority = sortpriority;
    }
}
