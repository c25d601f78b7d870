package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * A cell position of a sheet: x the 0-based column, y the 0-based row.
 */
public class Point implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized points readable while the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;
    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        // The text form is the sheet position ExcelUtils.xy2Pos gives for this column and row.
        return ExcelUtils.xy2Pos(x, y);
    }
}
