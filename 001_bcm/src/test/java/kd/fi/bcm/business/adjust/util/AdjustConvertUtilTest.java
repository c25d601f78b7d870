/*
 * Checks AdjustConvertUtil.resetSeq on plain bcm_rptadjustdata rows: how it renumbers dseq within
 * each group, renames the groups and sets showseq, and how it handles an entry whose ancestor rows
 * are absent.
 */
package kd.fi.bcm.business.adjust.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

class AdjustConvertUtilTest {

    @BeforeEach
    void setUp() {
        // Reset before each test so nothing left by an earlier test reaches resetSeq.
        StandIn.reset();
    }

    /**
     * Every row belongs to adjustment 5 and starts with showseq 0, so any nonzero showseq seen
     * afterwards was set by resetSeq.
     */
    private static DynamicObject row(String groupnum, String dseq) {
        DynamicObject row = new DynamicObject("bcm_rptadjustdata");
        row.set("adjust", 5L);
        row.set("groupnum", groupnum);
        row.set("dseq", dseq);
        row.set("isdefaultcurrency", true);
        row.set("entrysource", 1);
        row.set("showseq", 0);
        return row;
    }

    @Test
    void resetSeqRenumbersGroupsAndSequences() {
        DynamicObject a1 = row("X", "1");
        DynamicObject a3 = row("X", "3");
        DynamicObject a31 = row("X", "3-1");
        DynamicObject b1 = row("Y", "4");
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(a1, a3, a31, b1));

        // With true, groups X and Y become G1 and G2. In X, dseq 1, 3 and 3-1 close up to 1, 2 and
        // 2-1, and Y's 4 restarts at 1. showseq runs across all rows, which puts b1 fourth.
        AdjustConvertUtil.resetSeq(rows, true);

        assertEquals("1", a1.getString("dseq"));
        assertEquals("2", a3.getString("dseq"));
        assertEquals("2-1", a31.getString("dseq"));
        assertEquals("1", b1.getString("dseq"));
        assertEquals("G1", a1.getString("groupnum"));
        assertEquals("G2", b1.getString("groupnum"));
        assertEquals(1, a1.getInt("showseq"));
        assertEquals(4, b1.getInt("showseq"));
    }

    @Test
    void missingAncestorsGetPlaceholdersOnTheirOwnSequence() {
        // The missing parents "2-1" and "2" get placeholders under their own dseq, so the walk
        // reaches the top and the entry is renumbered from the first sequence.
        DynamicObject deep = row("X", "2-1-1");
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(deep));

        // Passing false keeps groupnum as X, unlike the renaming seen with true.
        AdjustConvertUtil.resetSeq(rows, false);

        assertEquals("1-1-1", deep.getString("dseq"));
        assertEquals("X", deep.getString("groupnum"));
    }
}
