package kd.fi.bcm.computing.model;

/**
 * A condition of a when(...) filter that matches a source column with a target column
 * ("s.col = t.col").
 */
public class SpecialFilterItem {

    private final String srcCol;
    private final String tarCol;

    /**
     * Order matters: srcCol is the source column and tarCol the target column.
     */
    public SpecialFilterItem(String srcCol, String tarCol) {
        this.srcCol = srcCol;
        this.tarCol = tarCol;
    }

    public String getSrcCol() {
        return srcCol;
    }

    public String getTarCol() {
        return tarCol;
    }
}
