/*
 * Tests the job that generates investment elimination papers, and the service behind it, against
 * the data InvPaperFixture sets up before each test. The run helper builds a FixedItem for the
 * requested orgs, puts it in the job's parameter map along with the empty-sheet flag and the
 * single template T01, runs the job, and returns the customData of the job's last feedback entry.
 * The generated helper reads back which papers were written and for which entity, so each test can
 * check both the reported messages and the stored rows.
 */
package kd.fi.bcm.business.invest.taskjob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.invest.sheet.InvPaperFixture;
import kd.fi.bcm.business.invest.sheet.InvPaperGenerateService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class InvPaperGenerateJobHandlerTest {

    @BeforeEach
    void setUp() {
        // Runs before every test, so each test starts from the rows the fixture stores.
        InvPaperFixture.setUp();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(long... orgIds) {
        // The four items give model 1, scenario 51, year 31 and period 42. These are the same ids
        // the service test passes and the status row in the submitted-report test uses.
        FixedItem item = FixedItem.newOne(new SimpleItem(1L, "M1"), new SimpleItem(51L, "Actual"), new SimpleItem(31L, "FY2024"),
                new SimpleItem(42L, "M02"));
        // Each org id becomes an org item whose number is the id as text, which is why the message
        // map is keyed by "9" and "12".
        for (long orgId : orgIds) {
            item.getOrgList().add(new SimpleItem(orgId, String.valueOf(orgId)));
        }
        Map<String, Object> params = new HashMap<>(4);
        // Every parameter goes in through ObjectSerialUtil.toByteSerialized, so the job receives
        // serialized bytes rather than the objects themselves.
        params.put(InvPaperGenerateJobHandler.PARAM_FIXED_ITEM, ObjectSerialUtil.toByteSerialized(item));
        params.put(InvPaperGenerateJobHandler.IS_GENERATE_EMPTY_SHEET, ObjectSerialUtil.toByteSerialized(Boolean.TRUE));
        params.put(InvPaperGenerateJobHandler.TEMPLATES, ObjectSerialUtil.toByteSerialized(new HashSet<>(Collections.singleton("T01"))));
        InvPaperGenerateJobHandler task = new InvPaperGenerateJobHandler();
        // A null first argument is enough here; the job reads everything it needs from the
        // parameter map.
        task.execute(null, params);
        List<Map<String, Object>> feedback = task.getFeedback();
        // Only the last feedback entry is read. Its customData holds the SUCCESS flag and the
        // MESSAGE map keyed by org id.
        return (Map<String, Object>) feedback.get(feedback.size() - 1).get("customData");
    }

    private static List<String> generated() {
        // Keeps only sheet rows whose from field is "1" and renders each as number@entity id, for
        // example "T01_V1.0@9".
        return MemoryStore.rows("bcm_invlimsheetentity").stream().filter(r -> "1".equals(r.getString("from")))
                .map(r -> r.getString("number") + "@" + r.getLong("entity")).collect(Collectors.toList());
    }

    @Test
    void generatesThePapersOfEachOrgAndTellsEachOrgsCount() {
        // Org 9 gets one paper, T01 version 1.0. Org 12 gets none but still gets its own count
        // entry, so the map holds one key per requested org.
        Map<String, Object> result = run(9L, 12L);
        assertEquals(Boolean.TRUE, result.get(InvPaperGenerateJobHandler.SUCCESS));
        Map<String, String> expected = new HashMap<>(4);
        expected.put("9", "生成1个抵销底稿。 ");
        expected.put("12", "生成0个抵销底稿。 ");
        assertEquals(expected, result.get(InvPaperGenerateJobHandler.MESSAGE));
        assertEquals(Collections.singletonList("T01_V1.0@9"), generated());
    }

    @Test
    void anOrgWhoseReportIsSubmittedGetsNoPaper() {
        // Status row for Group in CNY at the job's model, scenario, year and period, with
        // flowstatus C. With it in place, org 9 gets the status rejection message instead of a
        // count, SUCCESS is false, and no paper is written.
        StandIn.row("bcm_mergecontrolstatus", "model", 1L, "scenario", 51L, "year", 31L, "period", 42L, "orgnumber", "Group",
                "currencynumber", "CNY", "flowstatus", "C", "chkstatus", "A", "calculatestatus", "A");
        Map<String, Object> result = run(9L);
        assertEquals(Boolean.FALSE, result.get(InvPaperGenerateJobHandler.SUCCESS));
        assertEquals(Collections.singletonMap("9", "当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。"), result.get(InvPaperGenerateJobHandler.MESSAGE));
        assertEquals(Collections.emptyList(), generated());
    }

    @Test
    void theServiceGeneratesForEachMergeNodeAndTellsItsCount() {
        // The service is called directly with the same ids and a null second argument. Its message
        // names the merge node Group rather than the org id, yet the paper is still stored under
        // entity 9.
        List<String> messages = new InvPaperGenerateService(1L, 51L, 31L, 42L).generatePaper(new HashSet<>(Arrays.asList(9L)), null);
        assertEquals(Collections.singletonList("合并节点【Group】生成1个抵销底稿。 "), messages);
        assertEquals(Collections.singletonList("T01_V1.0@9"), generated());
    }
}
