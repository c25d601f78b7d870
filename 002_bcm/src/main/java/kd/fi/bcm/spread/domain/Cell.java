package kd.fi.bcm.spread.domain;

import java.io.Serializable;

/**
 * A cell of a sheet at a 0-based row and column.
 */
public class Cell implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
