package kd.fi.bcm.formplugin.report.floatreport;

import java.util.Collections;
import java.util.List;

/**
 * Logic of floating areas floated without a form view.
 */
public class AutoFloatLogicImpl {

    /**
     * A floating range of a sheet as floating laid it out, for printing the sheet's JSON (whose rows
     * or columns are still those of the template):
     * <ul>
     * <li>col: the range floats into columns (indexes below are columns), else into rows;</li>
     * <li>originalStartIndex, originalendIndex: the first and last row (column), 0-based, of the
     * range in the template's layout;</li>
     * <li>floatSize: the rows (columns) the range holds after floating; they start at the original
     * start, and the rows below the range move by floatSize minus the original size;</li>
     * <li>hasFloat: the range already stands floated in the JSON, so its rows are not rearranged
     * and the JSON's old values are dropped; deledata then lists its rows (columns) to drop.
     * Floating from the template's layout gives false and an empty list.</li>
     * </ul>
     */
    public static class FloatArea {

        private final boolean col;
        private final int originalStartIndex;
        private final int originalendIndex;
        private final int floatSize;

        public FloatArea(boolean col, int originalStartIndex, int originalendIndex, int floatSize) {
            this.col = col;
            this.originalStartIndex = originalStartIndex;
            this.originalendIndex = originalendIndex;
            this.floatSize = floatSize;
        }

        public boolean isCol() {
            return col;
        }

        public int getOriginalStartIndex() {
            return originalStartIndex;
        }

        public int getOriginalendIndex() {
            return originalendIndex;
        }

        public int getFloatSize() {
            return floatSize;
        }

        public boolean isHasFloat() {
            return false;
        }

        public List<Integer> getDeledata() {
            return Collections.emptyList();
        }

        /**
         * Where the rows (columns) first..last of the template's layout stand after floating, as
         * {first, last}; last is below first when all of them were dropped. The range keeps its
         * first rows and drops the rest or gets the added ones after its last row, the rows below
         * it move by the change, and rows spanning the whole range stretch or shrink with it.
         */
        public int[] moveRange(int first, int last) {
            // delta is the change in the range's size. For example, range 5..7 (3 rows) floated to
            // 5 rows gives delta 2, and floated to 1 row gives delta -2.
            int delta = floatSize - (originalendIndex - originalStartIndex + 1);
            // This is the last row the range keeps after floating. For range 5..7 with floatSize 5
            // it is 9; with floatSize 1 it is 5.
            int lastKept = originalStartIndex + floatSize - 1;
            // Rows below the range move by delta. Rows inside it stay, but no further down than
            // just past the kept rows. With 5..7 grown to 5 rows, a span 10..12 becomes 12..14.
            int newFirst = first > originalendIndex ? first + delta : Math.min(first, lastKept + 1);
            // A span ending at the range's last row and starting at or above its first row
            // stretches: 5..7 becomes 5..9. A span only partly in the range is capped: 6..6 with
            // floatSize 1 gives 6..5, which means dropped.
            int newLast = last > originalendIndex || (last == originalendIndex && first <= originalStartIndex)
                    ? last + delta : Math.min(last, lastKept);
            return new int[] {newFirst, newLast};
        }
    }

    private AutoFloatLogicImpl() {
    }
}
