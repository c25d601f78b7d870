package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The setting of an extension data area: the number of its extension model and its columns (field
 * numbers) in order, some of which may be hidden.
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String extModelNumber;
    private final List<String> cols = new ArrayList<>(8);
    private final List<String> hiddenCols = new ArrayList<>(2);
    private boolean directHoriz;

    public ExtendInfo(String extModelNumber) {
        this.extModelNumber = extModelNumber;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    /**
     * The columns in order; with all, the hidden ones too.
     */
    public List<String> getCols(boolean all) {
        List<String> result = new ArrayList<>(cols);
        if (!all) {
            result.removeAll(hiddenCols);
        }
        return result;
    }

    /**
     * Whether the extension rows extend horizontally (into columns) rather than downwards.
     */
    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public void setDirectHoriz(boolean directHoriz) {
        this.directHoriz = directHoriz;
    }

    public void addCol(String col, boolean hidden) {
        cols.add(col);
        if (hidden) {
            hiddenCols.add(col);
        }
    }
}
