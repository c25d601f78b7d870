package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

/**
 * A sequence (row or column numbering) bound to a data area: the range of its number cells, the
 * data area it numbers, its direction, its initial value or a fixed value, the sequence it
 * continues from (whose end value it starts at) and the end value left after numbering.
 */
public class SequenceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String seqArea;
    private final String dataArea;
    private final boolean directHoriz;
    private int initvalue;
    private String fixValue;
    private SequenceInfo fromarea;
    /**
     * Null until setEndValue; getEndValue then falls back to initvalue, so only isExitEffectValue
     * tells an unnumbered sequence apart.
     */
    private Integer endValue;

    public SequenceInfo(String seqArea, String dataArea, boolean directHoriz, int initvalue) {
        this.seqArea = seqArea;
        this.dataArea = dataArea;
        this.directHoriz = directHoriz;
        this.initvalue = initvalue;
    }

    /** The range of the cells that carry the numbers. */
    public String getSeqArea() {
        return seqArea;
    }

    /** The range of the data area the sequence numbers. */
    public String getDataArea() {
        return dataArea;
    }

    /** Whether the numbers run along a row (into columns) rather than down a column. */
    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public int getInitvalue() {
        return initvalue;
    }

    /** Whether a fixed value stands in the sequence area instead of numbers. */
    public boolean isFixValue() {
        // An empty string counts as no fixed value.
        return fixValue != null && !fixValue.isEmpty();
    }

    public String getFixValue() {
        return fixValue;
    }

    public void setFixValue(String fixValue) {
        this.fixValue = fixValue;
    }

    /** The sequence this one continues; null for a sequence that starts on its own. */
    public SequenceInfo getFromarea() {
        return fromarea;
    }

    public void setFromarea(SequenceInfo fromarea) {
        this.fromarea = fromarea;
    }

    /** Whether numbering has left an end value. */
    public boolean isExitEffectValue() {
        return endValue != null;
    }

    /** The next number after the last one written; the initial value before numbering. */
    public int getEndValue() {
        // E.g. initvalue 1 and no end value set gives 1.
        return endValue == null ? initvalue : endValue;
    }

    public void setEndValue(int endValue) {
        // Once set, the end value can never return to null.
        this.endValue = endValue;
    }
}
