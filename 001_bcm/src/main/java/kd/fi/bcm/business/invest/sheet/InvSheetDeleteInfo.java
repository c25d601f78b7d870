package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * What extension data of a paper is to be removed when it is saved: accounts (for every relation
 * on the sheet), relations (for every account of the data model) and single cells (maps of the
 * account id "p1" and the packed relation key "p2"), and whether to remove at all.
 */
public class InvSheetDeleteInfo {

    /**
     * Filled through the getters; only the cell list can be replaced.
     */
    private List<Object> deleteExts = new ArrayList<>(0);
    private List<Object> deleteRelas = new ArrayList<>(0);
    private List<Object> deleteCells = new ArrayList<>(0);
    /**
     * False until set, so nothing is removed by default.
     */
    private boolean clearExtData;

    public List<Object> getDeleteExts() {
        return deleteExts;
    }

    public List<Object> getDeleteRelas() {
        return deleteRelas;
    }

    public List<Object> getDeleteCells() {
        return deleteCells;
    }

    public void setDeleteCells(List<Object> deleteCells) {
        this.deleteCells = deleteCells;
    }

    public boolean isClearExtData() {
        return clearExtData;
    }

    public void setClearExtData(boolean clearExtData) {
        this.clearExtData = clearExtData;
    }
}
