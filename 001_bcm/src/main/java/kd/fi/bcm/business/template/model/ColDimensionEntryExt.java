/*
 * Carries one column of a data area, filled through its setters after construction and read back
 * through getters for number, formula, sheet index, position and the dimension pairs. Each column
 * keeps a link to its area, but the constructor does not add the column to that area; callers add
 * it with AreaRangeEntry.addColDimEntryExt.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * A column of a data area as a work paper sets it: its number, header, formula, sheet column
 * index, position, default use, debit/credit and children display, and the dimensions (with the
 * member, null when not fixed) it reads.
 */
public class ColDimensionEntryExt implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AreaRangeEntry areaRangeEntry;
    private String number;
    private String header;
    private String formula;
    private int index;
    private int seq;
    private boolean useDefault;
    /**
     * A Boolean, unlike the other flags, so it can stay null when never set, which is kept apart
     * from an explicit false.
     */
    private Boolean displayChild;
    private boolean loanShow;
    private final List<Pair<Dimension, Member>> dimMembers = new ArrayList<>(4);

    public ColDimensionEntryExt(AreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }

    public void setDisplayChild(Boolean displayChild) {
        this.displayChild = displayChild;
    }

    public void setLoanShow(boolean loanShow) {
        this.loanShow = loanShow;
    }

    public void addDimMember(Dimension dimension, Member member) {
        // Pairs are appended in call order and duplicates are kept; the member may be null for a
        // dimension that is not fixed.
        dimMembers.add(Pair.onePair(dimension, member));
    }

    public List<Pair<Dimension, Member>> getDimMembers() {
        return dimMembers;
    }
}
