/*
 * Checks GETJLENTRY: it builds model M1 with five system dimensions, their members and four
 * bcm_rptadjustdata entries, then evaluates one GETJLENTRY for merge node Group, org Group_B,
 * account 1001 and period M06. The expected value is the matching entries' debit less credit,
 * summed.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.StandIn;

class GetJLEntryCalculateTest {

    /**
     * Each row gives the dimension number, the short number used as a prefix in formula members
     * (ENT.Group_B, ACC.1001) and the member entity.
     */
    private static final String[][] DIMS = {{"Entity", "ENT", "bcm_entitymembertree"}, {"Account", "ACC", "bcm_accountmembertree"},
            {"Scenario", "S", "bcm_scenemembertree"}, {"Year", "FY", "bcm_fymembertree"}, {"Period", "P", "bcm_periodmembertree"}};

    private static DynamicObject member(String entity, long id, String number) {
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", number, "storagetype", "1",
                "model", MemoryStore.get("bcm_model", 1L), "parent", 0L);
    }

    private static void entry(long id, DynamicObject account, DynamicObject period, int debit, int credit) {
        // Every entry shares model M1, merge node Group(40), org Group_B, Actual and FY2024; only
        // the account, period and amounts differ.
        StandIn.row("bcm_rptadjustdata", "id", id, "model", MemoryStore.get("bcm_model", 1L), "merge", MemoryStore.get("bcm_entitymembertree", 40L),
                "olaporg", "Group_B", "account", account, "scenario", MemoryStore.get("bcm_scenemembertree", 11L),
                "year", MemoryStore.get("bcm_fymembertree", 21L), "period", period, "debit", debit, "credit", credit);
    }

    /** The entries of the merge node and of the members named are summed, debit less credit. */
    @Test
    void theAmountOfTheSelectedAdjustmentEntries() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1");
        for (int i = 0; i < DIMS.length; i++) {
            StandIn.row("bcm_dimension", "id", 501L + i, "number", DIMS[i][0], "shortnumber", DIMS[i][1], "fieldmapped",
                    DIMS[i][0].toLowerCase(), "membermodel", DIMS[i][2], "issysdimension", true, "dseq", i + 1, "model", MemoryStore.get("bcm_model", 1L));
        }
        member("bcm_entitymembertree", 40L, "Group");
        member("bcm_scenemembertree", 11L, "Actual");
        member("bcm_fymembertree", 21L, "FY2024");
        DynamicObject m06 = member("bcm_periodmembertree", 31L, "M06");
        DynamicObject m05 = member("bcm_periodmembertree", 32L, "M05");
        DynamicObject cash = member("bcm_accountmembertree", 81L, "1001");
        DynamicObject debt = member("bcm_accountmembertree", 82L, "2001");
        // Account 1001 in M06 gives 30-0 from 701 plus 45-5 from 702, which is 70; 703 is on 2001
        // and 704 is in M05, so neither counts.
        entry(701L, cash, m06, 30, 0);
        entry(702L, cash, m06, 45, 5);
        entry(703L, debt, m06, 0, 75);
        entry(704L, cash, m05, 9, 0);
        // The ids are those of the members built above: 21 is FY2024, 31 is M06 and 11 is Actual.
        CalculateService service = new CalculateService(new CalContext("M1", 1L, 21L, 31L, 11L));
        ExpressStatus status = service.addCalculateExpress(
                "GETJLENTRY(\"Group\",\"10\",\"ENT.Group_B,ACC.1001,S.Actual,FY.FY2024,P.M06\",\"-\")");
        service.batchCalculate();
        assertEquals(new BigDecimal("70"), service.evalExpress(status));
    }
}
