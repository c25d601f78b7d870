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
        // Base 26 with no zero digit, so n counts from 1 and 26 gives "Z", not "A0". For x = 27, n
        // = 28 gives 'B', then n = 1 gives 'A', so the result is "AB".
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

    /**
     * The 0-based column (x) and row (y) of a position: "A1" gives (0, 0) and "AB12" (27, 11).
     */
    public static Point pos2Point(String pos) {
        int i = 0;
        int x = 0;
        while (i < pos.length() && Character.isLetter(pos.charAt(i))) {
            // Lower-case letters are accepted. "AB" builds 1 * 26 + 2 = 28, and x - 1 gives 27.
            x = x * 26 + Character.toUpperCase(pos.charAt(i)) - 'A' + 1;
            i++;
        }
        // Needs letters followed by a row, so "12" and "AB" alone are refused. A row that is not a
        // number fails in parseInt.
        if (i == 0 || i == pos.length()) {
            throw new IllegalArgumentException("invalid cell position: " + pos);
        }
        return new Point(x - 1, Integer.parseInt(pos.substring(i)) - 1);
    }
}
