/*
 * Groups a data area's range text with its row dimensions and columns. The lists start empty and
 * callers fill them: columns through addColDimEntryExt, rows through the live list that
 * getRowDimEntries returns.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A data area of a template: its range ("C3:F9"), its row dimensions and its columns.
 */
public class AreaRangeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String areaRange;
    /**
     * The initial capacities only size the lists; they set no limit on how many entries are added.
     */
    private final List<RowDimensionEntry> rowDimEntries = new ArrayList<>(4);
    private final List<ColDimensionEntryExt> colDimEntriesExt = new ArrayList<>(8);

    public AreaRangeEntry(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public List<RowDimensionEntry> getRowDimEntries() {
        return rowDimEntries;
    }

    public List<ColDimensionEntryExt> getColDimEntriesExt() {
        return colDimEntriesExt;
    }

    public void addColDimEntryExt(ColDimensionEntryExt entry) {
        colDimEntriesExt.add(entry);
    }
}
