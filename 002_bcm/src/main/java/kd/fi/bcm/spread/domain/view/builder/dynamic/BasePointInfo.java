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

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }
}
