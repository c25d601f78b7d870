/*
 * Checks BizRuleExecuteService running rule scripts bound to a process. setUp takes the model and
 * connection from ScriptFixture, adds accounts 1001 and 1002, CNY and process IRpt, and stores 10
 * in 1001 for org A in M01. rule stores a script and binds it to IRpt. The tests run a rule for
 * one org, then a failing script and a refused process, then several orgs, reading cells back
 * through the same connection.
 */
package kd.fi.bcm.business.allinone.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.computing.ScriptFixture;

class BizRuleExecuteServiceTest {

    /**
     * Key order of every cell written and read in this class, matching the arrays below.
     */
    private static final String[] DIMS = {"Scenario", "Year", "Period", "Currency", "Process", "Entity", "Account"};

    private BizRuleExecuteService service;
    /**
     * IRpt, the process every rule here is bound to.
     */
    private DynamicObject process;

    @BeforeEach
    void setUp() {
        ScriptFixture.setUp(new HashMap<>());
        DynamicObject model = ScriptFixture.model;
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "shortnumber", "A", "model", model);
        StandIn.row("bcm_accountmembertree", "id", 70L, "number", "1001", "longnumber", "1001", "model", model);
        StandIn.row("bcm_accountmembertree", "id", 71L, "number", "1002", "longnumber", "1002", "model", model);
        StandIn.row("bcm_currencymembertree", "id", 33L, "number", "CNY", "longnumber", "CNY", "model", model);
        process = StandIn.row("bcm_processmembertree", "id", 34L, "number", "IRpt", "longnumber", "IRpt", "model", model);
        CellSet cells = new CellSet(DIMS, new String[]{"fmoney"});
        cells.set(new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", "A", "1001"}, "fmoney", new BigDecimal("10"));
        ScriptFixture.connection.save(new SaveCommandInfo(), cells);
        // The context org is A (11) in Actual FY2024 M01, which is where executeRule writes.
        service = new BizRuleExecuteService(new ExecuteContext(new SimpleItem(1L, "M1"), new SimpleItem(11L, "A"),
                new SimpleItem(31L, "FY2024"), new SimpleItem(32L, "M01"), new SimpleItem(30L, "Actual"), false));
    }

    /**
     * The id sets the rule number R plus id and the link's seq, and the link row takes id plus
     * 100, so rule ids must differ within a test.
     */
    private void rule(long id, String content) {
        DynamicObject rule = StandIn.row("bcm_bizruleentity", "id", id, "number", "R" + id, "content", content, "executetype", "0",
                "deletestatus", false, "model", ScriptFixture.model);
        StandIn.row("bcm_bizruleprocess", "id", id + 100, "seq", (int) id, "model", ScriptFixture.model, "process", process, "bizrule", rule);
    }

    @Test
    void theRulesOfTheProcessRunOnTheContextOrg() {
        // With A@1001 at 10 this writes 15 to A@1002.
        rule(1L, "v('A@1002') = v('A@1001') + 5;");
        assertTrue(service.executeRule("IRpt", "CNY"));
        CellSet after = ScriptFixture.connection.query(new String[]{"fmoney"}, Collections.emptyList());
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) after.get(new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", "A", "1002"}, "fmoney")));
    }

    @Test
    void aFailingRuleAndTheCommonCatalogAreRefused() {
        // A@nope names no account, so the rule fails and the exception message carries that name.
        rule(2L, "v('A@nope') = 1;");
        KDBizException failed = assertThrows(KDBizException.class, () -> service.executeRule("IRpt", "CNY"));
        assertTrue(failed.getMessage().contains("nope"), failed.getMessage());
        // Running under Normal is refused with the same exception type.
        assertThrows(KDBizException.class, () -> service.executeRule("Normal", "CNY"));
    }

    @Test
    void severalOrgsRunEachAndProcessesWithoutRulesAreSkipped() {
        // Doubling A's 10 gives 20, and doubling B's 7 gives 14.
        rule(3L, "v('A@1002') = v('A@1001') * 2;");
        CellSet cells = new CellSet(DIMS, new String[]{"fmoney"});
        cells.set(new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", "B", "1001"}, "fmoney", new BigDecimal("7"));
        ScriptFixture.connection.save(new SaveCommandInfo(), cells);
        PairList<Long, String> orgs = PairList.newWithParam(11L, "A");
        orgs.addPair(12L, "B");
        // The list includes RAdj, which has no bound rule, and the call still returns true.
        assertTrue(service.executeMultiOrgRule(Arrays.asList("IRpt", "RAdj"), "CNY", orgs));
        CellSet after = ScriptFixture.connection.query(new String[]{"fmoney"}, Collections.emptyList());
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) after.get(new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", "A", "1002"}, "fmoney")));
        assertEquals(0, new BigDecimal("14").compareTo((BigDecimal) after.get(new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", "B", "1002"}, "fmoney")));
        // Run alone, RAdj returns false, as does executeCommonRule on IRpt.
        assertFalse(service.executeRule("RAdj", "CNY"));
        assertFalse(service.executeCommonRule("IRpt", "CNY"));
    }
}
