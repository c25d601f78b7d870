/*
 * Runs business rules attached to an intercompany paper template through
 * PaperTemplateRuleHelper.execBizRule against an in-memory cube. setUp builds the script fixture,
 * adds account and context members, and creates one rule R01 that sets Tax to ten percent of
 * Sales. It binds R01 to process IRpt and allocates it to template 202 to run on open. Templates
 * 201 and 202 share number IT01 and group 1, while 203 is alone in group 2. One Sales value of 200
 * is saved into the cube, and the dims map holds the context member ids each run uses.
 */
package kd.fi.bcm.business.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.computing.ScriptFixture;

class PaperTemplateRuleHelperTest {

    /**
     * Dimension order of the cell set. It is used both to save the seed value and to rebuild the
     * member path when reading results.
     */
    private static final String[] DIMS = {"Scenario", "Year", "Period", "Currency", "Process", "Entity", "Account"};
    /**
     * Context member ids keyed by dimension number, passed to every execution. A test may change
     * an entry before it runs.
     */
    private final Map<String, Long> dims = new HashMap<>();

    @BeforeEach
    void setUp() {
        ScriptFixture.setUp(new HashMap<>());
        DynamicObject model = ScriptFixture.model;
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "shortnumber", "A", "model", model);
        for (Object[] m : new Object[][]{{"bcm_accountmembertree", 70L, "Sales"}, {"bcm_accountmembertree", 71L, "Tax"},
                {"bcm_scenemembertree", 30L, "Actual"}, {"bcm_fymembertree", 31L, "FY2024"}, {"bcm_periodmembertree", 32L, "M01"},
                {"bcm_currencymembertree", 33L, "CNY"}, {"bcm_processmembertree", 34L, "IRpt"}, {"bcm_processmembertree", 35L, "ERpt"}}) {
            StandIn.row((String) m[0], "id", m[1], "number", m[2], "longnumber", m[2], "storagetype", "1", "model", model);
        }
        DynamicObject tax = StandIn.row("bcm_bizruleentity", "id", 1L, "number", "R01", "content", "v('A@Tax') = v('A@Sales') * 0.1;",
                "executetype", "0", "model", model);
        // Binding R01 to process 34 (IRpt) lets it run when the context's Process is IRpt.
        StandIn.row("bcm_bizruleprocess", "id", 101L, "seq", 1, "model", model, "process", MemoryStore.get("bcm_processmembertree", 34L), "bizrule", tax);
        StandIn.row("bcm_papertemplate", "id", 201L, "number", "IT01", "group", 1L, "model", 1L);
        StandIn.row("bcm_papertemplate", "id", 202L, "number", "IT01", "group", 1L, "model", 1L);
        StandIn.row("bcm_papertemplate", "id", 203L, "number", "IT02", "group", 2L, "model", 1L);
        // the rule is assigned to the other version of the template, to run when it opens
        StandIn.row("bcm_brallocateentity", "id", 301L, "papertemplate", 202L, "bizrule", tax, "execwhenopen", true, "execwhensave", false);
        CellSet cells = new CellSet(DIMS, new String[]{"fmoney"});
        cells.set(new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", "A", "Sales"}, "fmoney", new BigDecimal("200"));
        ScriptFixture.connection.save(new SaveCommandInfo(), cells);
        // Entity 11 is not seeded in this method.
        dims.put("Entity", 11L);
        dims.put("Scenario", 30L);
        dims.put("Year", 31L);
        dims.put("Period", 32L);
        dims.put("Currency", 33L);
        dims.put("Process", 34L);
    }

    private ResultBox exec(long templateId, PaperTemplateRuleTypeEnum type) {
        // Fixes model 1 and the INTR_ONLY execute type, so tests vary only the template and the
        // trigger. The last argument is null.
        return PaperTemplateRuleHelper.execBizRule(1L, templateId, dims, type, BizRuleExecuteTypeEnum.INTR_ONLY, null);
    }

    @Test
    void rulesOfTheTemplateGroupRunOnTheCubeAndAreRecorded() {
        // Template 201 has no allocation of its own, yet the rule allocated to 202 runs, because
        // the two templates share number IT01 and group 1.
        ResultBox box = exec(201L, PaperTemplateRuleTypeEnum.EXECWHENOPEN);
        // The data array holds one entry for the single allocated rule, and one execution record
        // with status "1" is written.
        assertEquals(1, ((Object[]) box.getData()).length);
        DynamicObject record = MemoryStore.rows("bcm_brexecuteinfoentity").get(0);
        assertEquals("1", record.getString("execstatus"));
        // Queries every cell with no filter. The returned dimension order may differ from DIMS, so
        // the Tax path is rebuilt by dimension name below.
        CellSet all = ScriptFixture.connection.query(new String[]{"fmoney"}, Collections.emptyList());
        Map<String, String> tax = new HashMap<>();
        for (int i = 0; i < DIMS.length; i++) {
            tax.put(DIMS[i], new String[]{"Actual", "FY2024", "M01", "CNY", "IRpt", "A", "Tax"}[i]);
        }
        String[] members = java.util.Arrays.stream(all.getDimensions()).map(tax::get).toArray(String[]::new);
        // 200 × 0.1 = 20. compareTo is used so that a value such as 20.0 with a different scale
        // still matches.
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(all.get(members, "fmoney").toString())));
    }

    @Test
    void templatesWithoutRulesOrProcessAllocationsSayWhy() {
        // MANUAL finds no allocation for that trigger, and EXECWHENOPEN on 203 finds none in group
        // 2. Both return a message containing the same fixed fragment.
        assertTrue(exec(201L, PaperTemplateRuleTypeEnum.MANUAL).getMessageList().get(0).getMessage().contains("分配规则为空"));
        assertTrue(exec(203L, PaperTemplateRuleTypeEnum.EXECWHENOPEN).getMessageList().get(0).getMessage().contains("分配规则为空"));
        // With process ERpt in the context, R01 has no binding, and the message names that
        // process.
        dims.put("Process", 35L);
        assertTrue(exec(201L, PaperTemplateRuleTypeEnum.EXECWHENOPEN).getMessageList().get(0).getMessage().contains("ERpt"));
        // None of these runs writes an execution record.
        assertTrue(MemoryStore.rows("bcm_brexecuteinfoentity").isEmpty());
    }
}
