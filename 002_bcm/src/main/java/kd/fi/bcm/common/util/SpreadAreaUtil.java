package kd.fi.bcm.common.util;

/**
 * Reads the data area a template stores as text ("B3:F20").
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    public static RangeModel getRangModel(String areaPoint) {
        // Each call builds a new RangeModel from the text.
        return new RangeModel(areaPoint);
    }
}
