/*
 * Keeps a spread's sheets in one ordered list, which callers fill through the list getSheets
 * returns and read by index or count.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a spread, in order.
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheets = new ArrayList<>(1);

    public List<Sheet> getSheets() {
        return sheets;
    }

    /**
     * An index outside 0 to getSheetCount() minus one throws IndexOutOfBoundsException.
     */
    public Sheet getSheet(int index) {
        return sheets.get(index);
    }

    public int getSheetCount() {
        return sheets.size();
    }
}
