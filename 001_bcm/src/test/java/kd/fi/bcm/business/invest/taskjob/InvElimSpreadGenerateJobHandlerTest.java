/*
 * Tests InvElimSpreadGenerateJobHandler, which turns a stored investment paper into adjustment
 * data. Each relation line's cost is posted to the accounts listed in the template's elimination
 * entries, with the sign given by each entry's direction. The job takes a serialized FixedItem of
 * model, scenario, year, period and org, plus a serialized list of papers. It reports counts,
 * successful template ids and messages in the customData of its last feedback entry.
 */
package kd.fi.bcm.business.invest.taskjob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.invest.sheet.InvPaperFixture;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class InvElimSpreadGenerateJobHandlerTest {

    @BeforeEach
    void setUp() {
        InvPaperFixture.setUp();
        DynamicObjectCollection rules = new DynamicObjectCollection();
        // Cost posts to EQ with direction 1 and to LTI with direction -1, so each line yields two
        // entries of opposite sign.
        rules.add(rule("cost", "EQ", "1"));
        rules.add(rule("cost", "LTI", "-1"));
        DynamicObject template = StandIn.row("bcm_papertemplate", "id", 704L, "number", "T04", "name", "Long-term investment",
                "process", InvPaperFixture.eje, "spreadtype", "1", "elimentry", rules);
        // Paper 900 is hand-saved (from 2), and its data is the serialized sheet built by sheet().
        StandIn.row("bcm_invlimsheetentity", "id", 900L, "number", "T04_V1.0", "template", template, "from", "2",
                "data", ObjectSerialUtil.toByteSerialized(sheet()));
    }

    private static DynamicObject rule(String extfield, String account, String direction) {
        DynamicObject rule = new DynamicObject("bcm_papertemplate.elimentry");
        rule.set("extfield", extfield);
        rule.set("account", account);
        rule.set("direction", direction);
        return rule;
    }

    /**
     * A generated paper of Group: A holds B (cost 100) and C (cost 40).
     */
    private static SpreadManager sheet() {
        // Row 0 marks column 4 as cost. Rows 1 and 2 name the org, holder and invested company by
        // number in columns 1 to 3, and the sheet records that it holds two relation lines.
        SpreadManager sm = new SpreadManager();
        Sheet sheet = new Sheet("T01");
        sm.getBook().getSheets().add(sheet);
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        sheet.putUserObject("spreadtype", "1");
        sheet.putUserObject("inv_relation_count", 2);
        sheet.getCell(0, 4).setUserObject("number", "cost");
        String[][] lines = {{"B", "100"}, {"C", "40"}};
        for (int i = 0; i < lines.length; i++) {
            sheet.getCell(i + 1, 1).setUserObject("number", "Group");
            sheet.getCell(i + 1, 2).setUserObject("number", "A");
            sheet.getCell(i + 1, 3).setUserObject("number", lines[i][0]);
            sheet.getCell(i + 1, 4).setValue(new BigDecimal(lines[i][1]));
        }
        return sm;
    }

    private static List<Map<String, Object>> run(long orgId) {
        // Only the org id varies, and the name stays Group, so run(99) differs from a normal run
        // by its id alone.
        FixedItem item = FixedItem.newOne(new SimpleItem(1L, "M1"), new SimpleItem(51L, "Actual"), new SimpleItem(31L, "FY2024"),
                new SimpleItem(42L, "M02"), new SimpleItem(orgId, "Group"));
        Map<String, Object> params = new HashMap<>(4);
        params.put(InvElimSpreadGenerateJobHandler.PARAM_FIXED_ITEM, ObjectSerialUtil.toByteSerialized(item));
        // Paper 900 is read back from the store and put in an ArrayList before it is serialized.
        params.put(InvElimSpreadGenerateJobHandler.SHEET_LIST, ObjectSerialUtil.toByteSerialized(
                new ArrayList<>(Collections.singletonList(MemoryStore.get("bcm_invlimsheetentity", 900L)))));
        InvElimSpreadGenerateJobHandler task = new InvElimSpreadGenerateJobHandler();
        task.execute(null, params);
        return task.getFeedback();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(List<Map<String, Object>> feedback) {
        // The job's summary is the customData map of the last feedback entry.
        return (Map<String, Object>) feedback.get(feedback.size() - 1).get("customData");
    }

    private static List<String> entries() {
        // Each entry is shown as entity/intercompany/account followed by its amount as an int,
        // sorted to ignore row order.
        return MemoryStore.rows("bcm_rptadjustdata").stream()
                .map(e -> e.getLong("entity") + "/" + e.getLong("intercompany") + "/" + e.getLong("account") + " " + e.getBigDecimal("summoney").intValue())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void eachRelationLineOfThePaperBecomesOneAdjustment() {
        Map<String, Object> result = result(run(9L));
        assertEquals(2, result.get(InvElimSpreadGenerateJobHandler.DEAL_COUNT));
        assertEquals(Collections.singleton(704L), result.get(InvElimSpreadGenerateJobHandler.SUCCESS));
        // Entity 11 is holder A, and intercompany 22 or 23 is the invested company's member.
        // Accounts are 81 (LTI) and 82 (EQ). B's cost of 100 gives -100 to LTI and 100 to EQ, and
        // C's cost of 40 gives -40 and 40.
        assertEquals(Arrays.asList("11/22/81 -100", "11/22/82 100", "11/23/81 -40", "11/23/82 40"), entries());
        // Generating sets the paper's from to 3.
        assertEquals("3", MemoryStore.get("bcm_invlimsheetentity", 900L).getString("from"));
    }

    @Test
    void generatingAgainReplacesTheEarlierAdjustments() {
        run(9L);
        run(9L);
        // After two runs the entries are still 4, the count of one run (2 lines × 2 rules), so the
        // second run replaces the first rather than adding to it.
        assertEquals(2, MemoryStore.rows("bcm_rptadjust").size());
        assertEquals(4, entries().size());
    }

    @Test
    void anOrgOutsideTheModelEndsWithItsMessageAndNoEntries() {
        Map<String, Object> result = result(run(99L));
        assertEquals(0, result.get(InvElimSpreadGenerateJobHandler.DEAL_COUNT));
        // An org that is not in the model yields one message, no lines dealt with and no
        // adjustment rows.
        assertEquals(Collections.singleton("组织不存在。"), result.get(InvElimSpreadGenerateJobHandler.MESSAGE));
        assertEquals(0, MemoryStore.rows("bcm_rptadjust").size());
    }
}
