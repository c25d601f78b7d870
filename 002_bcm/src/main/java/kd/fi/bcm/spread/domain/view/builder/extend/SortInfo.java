package kd.fi.bcm.spread.domain.view.builder.extend;

/**
 * How the rows of an extension data area are sorted by one field.
 */
public class SortInfo {

    private final String sortField;
    private final SortType sortType;
    /**
     * 0 until set, so fields without a set priority tie with each other.
     */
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
        MEMB;

        /** The sort type's index as forms store it (its position in the list). */
        public int getIndex() {
            // The stored index is the declaration position. Inserting or reordering constants
            // changes what already stored indexes mean.
            return ordinal();
        }

        /** The sort type of the index; NO for an unknown index. */
        public static SortType getSortType(int index) {
            for (SortType type : values()) {
                if (type.getIndex() == index) {
                    return type;
                }
            }
            // An unknown or stored-out-of-range index falls back to no sorting rather than
            // failing.
            return NO;
        }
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
