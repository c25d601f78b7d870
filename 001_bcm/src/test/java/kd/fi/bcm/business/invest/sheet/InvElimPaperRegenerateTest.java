/*
 * Tests that generating the investment papers for merge org Group twice leaves a single paper,
 * once the fixture's hand-saved paper has been removed.
 */
package kd.fi.bcm.business.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;

class InvElimPaperRegenerateTest {

    @BeforeEach
    void setUp() {
        InvPaperFixture.setUp();
        // no paper saved by hand: every stored paper keeps its org and template as ids
        DeleteServiceHelper.delete("bcm_invlimsheetentity", new QFilter[]{new QFilter("from", "=", "2")});
    }

    @Test
    void generatingTwiceForTheGroupKeepsOnePaper() {
        for (int i = 0; i < 2; i++) {
            // Same arguments as in the other generation tests: model 1, scenario 51, year 31,
            // period 42 and merge org 9.
            new InvElimPaperGenerateService(1L, 51L, 31L, 42L, 9L, InvLimSheetLogConstant.Operation.GENERATE_LIST).generatePaper();
        }
        DynamicObjectCollection papers = QueryServiceHelper.query("bcm_invlimsheetentity", "number,entity.number", new QFilter[0]);
        assertEquals(1, papers.size());
        // Reading through entity.number shows that the one remaining paper belongs to Group.
        assertEquals("Group", papers.get(0).getString("entity.number"));
    }
}
