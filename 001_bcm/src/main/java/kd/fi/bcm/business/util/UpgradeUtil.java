package kd.fi.bcm.business.util;

import java.util.Collections;

/**
 * Small helpers of the upgrade steps.
 */
public class UpgradeUtil {

    private UpgradeUtil() {
    }

    /**
     * The placeholders of an SQL value or IN list: "?,?,?" for 3, "" for 0.
     */
    public static String placeHolder(int count) {
        // nCopies throws IllegalArgumentException for a negative count.
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
