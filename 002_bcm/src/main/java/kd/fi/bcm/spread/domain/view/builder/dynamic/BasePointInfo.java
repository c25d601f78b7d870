package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base point of a floating area in a report sheet: the range of the floating area it belongs to
 * and its lines, each fixing members or floating.
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String originalDynaRange;
    private String dynaRange;
    /**
     * False until set, so a floating area floats into rows by default.
     */
    private boolean directHoriz;
    /**
     * The live list; lines are added to what getBasePointInnerLineInfo returns.
     */
    private final List<BasePointInnerLineInfo> basePointInnerLineInfo = new ArrayList<>(4);

    /**
     * The range of the floating area as the template defines it (the key of its data range).
     */
    public String getOriginalDynaRange() {
        return originalDynaRange;
    }

    public void setOriginalDynaRange(String originalDynaRange) {
        this.originalDynaRange = originalDynaRange;
    }

    /**
     * The range the floating area covers now that its members have floated out; the template's
     * range while it has not floated.
     */
    public String getDynaRange() {
        // Setting the range back to null makes the template's range show again.
        return dynaRange == null ? originalDynaRange : dynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    /**
     * Whether the floating area floats horizontally (its members spread into columns) rather than
     * into rows.
     */
    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public void setDirectHoriz(boolean directHoriz) {
        this.directHoriz = directHoriz;
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }
}
