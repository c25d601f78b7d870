/*
 * Checks how AutoFloatUtil renumbers sequence columns. An extended area B1:C3 is numbered in
 * A1:A3, and a fixed area B5:C6 is numbered in A5:A6 with a sequence that continues from the first
 * and is registered before it. clearOldSeqInfo and reGenerateSeqCol run in that order.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

class AutoFloatUtilTest {

    @Test
    void sequencesAreRenumberedOverFilledRowsAndContinueFromTheirSource() {
        SpreadManager sm = new SpreadManager("s1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.getCell(0, 1).setValue("a");
        sheet.getCell(1, 1).setValue("b");
        sheet.getCell(2, 0).setValue(99);
        PositionInfo ext = new PositionInfo("B1:C3");
        ext.setExtendInfo(new ExtendInfo("EXT1"));
        SequenceInfo first = new SequenceInfo("A1:A3", "B1:C3", false, 1);
        ext.setSequenceInfo(first);
        PositionInfo fixed = new PositionInfo("B5:C6");
        SequenceInfo next = new SequenceInfo("A5:A6", "B5:C6", false, 1);
        next.setFromarea(first);
        fixed.setSequenceInfo(next);
        sm.getAreaManager().addPositionInfo(fixed, null, null);
        sm.getAreaManager().addPositionInfo(ext, null, null);

        // As the print service does: old numbers cleared, then renumbered.
        AutoFloatUtil.clearOldSeqInfo(sm);
        AutoFloatUtil.reGenerateSeqCol(sm);

        // Rows 1 and 2 have data in B and get 1 and 2, while row 3 has none and loses its 99. The
        // continued sequence goes on with 3 and 4, and its end value is 5.
        assertEquals(1, sheet.getCell(0, 0).getValue());
        assertEquals(2, sheet.getCell(1, 0).getValue());
        assertNull(sheet.getCell(2, 0).getValue());
        assertEquals(3, sheet.getCell(4, 0).getValue());
        assertEquals(4, sheet.getCell(5, 0).getValue());
        assertEquals(5, next.getEndValue());
    }
}
