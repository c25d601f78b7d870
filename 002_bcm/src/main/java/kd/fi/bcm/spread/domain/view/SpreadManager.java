package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.AreaManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * A report sheet as its book of sheets and its areas: each area lists, per dimension number, the
 * member numbers its cells take (an empty list: the area does not fix the dimension).
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Book book;

    /**
     * Replaced, not copied, by setAreas; the list handed out is the one kept.
     */
    private List<Map<String, List<String>>> areas = new ArrayList<>(4);

    private FilterView filter;

    private final AreaManager areaManager = new AreaManager();

    /**
     * 0 until set, so floating areas float by column by default.
     */
    private int horizon;

    public SpreadManager() {
        this.book = new Book();
    }

    /**
     * A spread of the given book, or, when it is null, of a new book with one empty sheet named
     * sheetName.
     */
    public SpreadManager(String sheetName, Book book) {
        // The sheet name is used only when no book is given; a given book is kept as it is. The
        // no-argument constructor adds no sheet.
        this.book = book != null ? book : new Book();
        if (book == null) {
            this.book.getSheets().add(new Sheet(sheetName));
        }
    }

    public Book getBook() {
        return book;
    }

    public List<Map<String, List<String>>> getAreas() {
        return areas;
    }

    public void setAreas(List<Map<String, List<String>>> areas) {
        this.areas = areas;
    }

    /**
     * The sheet's view-point and page dimensions with their members (null until set).
     */
    public FilterView getFilter() {
        return filter;
    }

    public void setFilter(FilterView filter) {
        this.filter = filter;
    }

    /**
     * The data areas of the sheet with their row and column dimensions.
     */
    public AreaManager getAreaManager() {
        return areaManager;
    }

    /**
     * How the floating areas float: 2 by row (rows are added), any other value by column.
     */
    public int isHorizon() {
        return horizon;
    }

    public void setHorizon(int horizon) {
        this.horizon = horizon;
    }

    /**
     * The columns of the extension data area that show dimension members: column index ->
     * dimension number.
     */
    public Map<Integer, String> getExtFloatDimInfo(PositionInfo positionInfo) {
        // The same map AreaManager gives: empty and unmodifiable for an area that is not an
        // extension data area.
        return areaManager.getExtFloatDimInfo(positionInfo);
    }
}
