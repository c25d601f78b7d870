package kd.fi.bcm.common.util;

/**
 * Sheet positions: 0-based column and row to text such as "A1" or "AB12".
 */
public class ExcelUtils {

    /**
     * The letters of a 0-based column: 0 gives "A", 25 "Z", 26 "AA".
     */
    public static String int2pos(int x) {
        StringBuilder col = new StringBuilder();
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            col.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return col.toString();
    }

    /**
     * e.g. (0, 0) gives "A1" and (27, 11) gives "AB12".
     */
    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }
}
