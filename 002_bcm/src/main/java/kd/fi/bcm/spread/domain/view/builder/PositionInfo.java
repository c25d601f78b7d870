package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * The position of a data area in a sheet: its range (e.g. "A1:D6"), the data ranges of its floating
 * areas by floating-area range, its base points and, for an extension data area, its extension info.
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum FloatMemDisplayPattern {
        NAMEANDNUMBER, NAME, SIMPLENAME, NO;

        /** The pattern's index as forms store it (its position in the list). */
        public int getIndex() {
            // The ordinal is the stored index, so reordering or inserting constants changes what
            // stored indexes mean; e.g. NAME is 1.
            return ordinal();
        }

        /** The pattern of the index; NO for an unknown index. */
        public static FloatMemDisplayPattern getPattern(int index) {
            for (FloatMemDisplayPattern pattern : values()) {
                if (pattern.getIndex() == index) {
                    return pattern;
                }
            }
            // Negative and too-large indexes both land here.
            return NO;
        }
    }

    private String areaRange;
    private String startPosition;
    /**
     * Insertion order is kept; putting a floating area again replaces its data range but keeps its
     * place.
     */
    private final Map<String, String> floatArea2DataArea = new LinkedHashMap<>(4);
    private final List<BasePointInfo> basePoints = new ArrayList<>(4);
    private ExtendInfo extendInfo;
    private SequenceInfo sequenceInfo;

    public PositionInfo(String areaRange) {
        this.areaRange = areaRange;
    }

    /** An area whose top-left cell is the start position, e.g. ("A21", "A21:X34"). */
    public PositionInfo(String startPosition, String areaRange) {
        this(areaRange);
        this.startPosition = startPosition;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    /** The top-left cell of the area: the one given, else the start of the area range. */
    public String getStartPosition() {
        if (startPosition != null) {
            return startPosition;
        }
        // E.g. "A1:D6" gives "A1"; a range without a colon is returned whole.
        return areaRange == null ? null : areaRange.split(":")[0];
    }

    /**
     * The data ranges of the floating areas, by the range of the floating area (as base points name it).
     */
    public Map<String, RangeModel> getFloatArea2DataArea() {
        Map<String, RangeModel> result = new LinkedHashMap<>(floatArea2DataArea.size());
        // Each call parses the ranges into new RangeModel objects; changing them does not change
        // what is stored.
        floatArea2DataArea.forEach((floatArea, dataArea) -> result.put(floatArea, new RangeModel(dataArea)));
        return result;
    }

    /**
     * Adds a floating area (its range) with the range of its data cells.
     */
    public void putFloatArea(String floatArea, String dataArea) {
        floatArea2DataArea.put(floatArea, dataArea);
    }

    /**
     * The data ranges of all floating areas of the area, in order.
     */
    public List<RangeModel> getFloatDataArea() {
        // Same order in which the floating areas were first put.
        return new ArrayList<>(getFloatArea2DataArea().values());
    }

    public List<BasePointInfo> getBasePoints() {
        // The live list: adding a base point makes the area a floating one.
        return basePoints;
    }

    /**
     * The extension info of an extension data area; null for any other area.
     */
    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    /**
     * Same as setExtendInfo.
     */
    public void setExtendInfos(ExtendInfo extendInfo) {
        setExtendInfo(extendInfo);
    }

    public void setExtendInfo(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }

    /**
     * The sequence (row/column numbering) bound to the area; null when it has none.
     */
    public SequenceInfo getSequenceInfo() {
        return sequenceInfo;
    }

    public void setSequenceInfo(SequenceInfo sequenceInfo) {
        this.sequenceInfo = sequenceInfo;
    }

    /**
     * Whether the area floats: it has base points.
     */
    public boolean isFloatPosition() {
        return !basePoints.isEmpty();
    }
}
