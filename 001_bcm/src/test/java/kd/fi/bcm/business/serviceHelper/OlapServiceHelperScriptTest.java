/*
 * Runs business-rule scripts through OlapServiceHelper.excuteScript4ReportParams against
 * ScriptFixture's cube and then reads the cells back. setUp adds an Account dimension with short
 * number A and members 1001 and 1002. It then fixes one member of every other dimension in a
 * BizRuleExecParam, seeds 100 for entity A and 7 for entity B1 on account 1001, and clears
 * ThreadCache. save writes a single fmoney cell through the connection, and cell finds one by
 * matching each dimension by name.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.computing.ScriptFixture;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

class OlapServiceHelperScriptTest {

    private BizRuleExecParam param;

    @BeforeEach
    void setUp() {
        ScriptFixture.setUp(new HashMap<>());
        // Short number A lets scripts write A@1001 for the account member 1001.
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "shortnumber", "A", "model", ScriptFixture.model);
        StandIn.row("bcm_accountmembertree", "id", 70L, "number", "1001", "longnumber", "1001", "model", ScriptFixture.model);
        StandIn.row("bcm_accountmembertree", "id", 71L, "number", "1002", "longnumber", "1002", "model", ScriptFixture.model);
        param = new BizRuleExecParam("M1");
        // These pairs give the members a rule writes to when its expression names only the
        // account: entity A, Actual, FY2024, M01, CNY and IRpt.
        param.getCommonParam().addCommonParamPair("Entity", 11L, "A").addCommonParamPair("Scenario", 30L, "Actual")
                .addCommonParamPair("Year", 31L, "FY2024").addCommonParamPair("Period", 32L, "M01")
                .addCommonParamPair("Currency", 33L, "CNY").addCommonParamPair("Process", 34L, "IRpt");
        save("A", "1001", new BigDecimal("100"));
        save("B1", "1001", new BigDecimal("7"));
        // Cleared after the seeding saves, so the log the first test reads from ThreadCache comes
        // from the rule run.
        ThreadCache.clear();
    }

    /**
     * Dimension order used by save; cell does not depend on it when reading.
     */
    private static final String[] DIMS = {"Scenario", "Year", "Period", "Currency", "Process", "Entity", "Account"};

    private void save(String entity, String account, BigDecimal value) {
        CellSet cells = new CellSet(DIMS, new String[]{"fmoney"});
        cells.set(new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", entity, account}, "fmoney", value);
        ScriptFixture.connection.save(new SaveCommandInfo(), cells);
    }

    private BigDecimal cell(String entity, String account) {
        CellSet all = ScriptFixture.connection.query(new String[]{"fmoney"}, Collections.emptyList());
        Map<String, String> wanted = new HashMap<>();
        for (int i = 0; i < DIMS.length; i++) {
            wanted.put(DIMS[i], new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", entity, account}[i]);
        }
        // Picks the wanted member for each dimension in the order the queried cell set reports its
        // dimensions, so the lookup matches whatever order the query returns.
        String[] members = Arrays.stream(all.getDimensions()).map(wanted::get).toArray(String[]::new);
        return (BigDecimal) all.get(members, "fmoney");
    }

    @Test
    void aRuleWritesTheCellsItComputesForTheFixedMembers() {
        // The first statement writes 100*2 = 200 to A@1002. The guarded one writes 7+1 = 8 to B1's
        // 1002 when both entities are base members of Group, and log records the context entity's
        // number.
        param.setBizRuleList(Arrays.asList(Pair.onePair(1L, "v('A@1002') = v('A@1001') * 2;\n"
                + "if (Entity.A.isBase('Group') && E('Group!B!B1').isBase('Group')) v('E@B1,Account@1002') = v('E@B1,A@1001') + 1;\n"
                + "log('entity', ctx.E.number);")));
        Map<Long, String> errors = OlapServiceHelper.excuteScript4ReportParams("M1", Collections.singletonList(param), null, false);
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals(0, new BigDecimal("200").compareTo(cell("A", "1002")));
        assertEquals(0, new BigDecimal("8").compareTo(cell("B1", "1002")));
        // The log list is stored under ThreadCache key "1" with an unchecked cast; its first entry
        // joins the label and the number.
        List<BizRuleDebugLogInfo> logs = (List<BizRuleDebugLogInfo>) ThreadCache.get("1");
        assertEquals("entity A", logs.get(0).getInfo());
    }

    @Test
    void aMissingMemberFailsOnlyItsRuleAndWritesNothingOfIt() {
        // Rule 1 writes 5 to A@1002 and then names the unknown account 9999; rule 2 computes 100-1
        // = 99.
        param.setBizRuleList(Arrays.asList(Pair.onePair(1L, "v('A@1002') = 5; v('A@9999') = 1;"),
                Pair.onePair(2L, "v('A@1002') = v('A@1001') - 1;")));
        Map<Long, String> errors = OlapServiceHelper.excuteScript4ReportParams("M1", Collections.singletonList(param), null, false);
        assertEquals(1, errors.size());
        assertTrue(errors.get(1L).contains("9999"), errors.get(1L));
        // Errors come back keyed by rule id, with one entry for rule 1 naming 9999, and the cell
        // holds rule 2's 99.
        assertEquals(0, new BigDecimal("99").compareTo(cell("A", "1002")));
    }
}
