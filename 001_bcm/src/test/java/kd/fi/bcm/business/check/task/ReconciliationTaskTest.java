/*
 * Tests the reconciliation tasks ActionCheckTask and BatchDiffProcessTask against in-memory rows
 * and cube cells. setUp registers template 95 (ARAP), which pairs account AR1122 on one side with
 * AP2202 on the other. It then writes balances between entities A, B and C. Each test serializes a
 * CheckParam, plus either an entity list or an entity-to-record multimap, into the task
 * parameters. It runs the task through run, which requires a successful last feedback and returns
 * the deserialized result map. The test then reads bcm_checkrecord rows through record.
 */
package kd.fi.bcm.business.check.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashMultimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.check.CheckCreateTypeEnum;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.DiffModeEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class ReconciliationTaskTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_checktemplate", "id", 95L, "number", "ARAP", "myaccounts", "AR1122", "oppaccounts", "AP2202");
        // A and B book 100 against each other, so A|B balances. A books 80 toward C, while C books
        // 70 on EIRpt and 10 on ERAdj, so the pair differs by 10 unless adjustments count.
        cell("A", "B", "AR1122", "EIRpt", 100);
        cell("B", "A", "AP2202", "EIRpt", 100);
        cell("A", "C", "AR1122", "EIRpt", 80);
        cell("C", "A", "AP2202", "EIRpt", 70);
        cell("C", "A", "AP2202", "ERAdj", 10);
    }

    /**
     * Every cell goes to model M1 at ACT, FY2026, M12 and CNY, so only entity, counterparty,
     * account and process vary. Each call saves its own one-cell CellSet.
     */
    private void cell(String entity, String ic, String account, String process, int value) {
        String[] dims = {"Entity", "InternalCompany", "Account", "Scenario", "Year", "Period", "Currency", "Process"};
        CellSet cells = new CellSet(dims, new String[]{"fmoney"});
        cells.set(new String[]{entity, ic, account, "ACT", "FY2026", "M12", "CNY", process}, "fmoney", BigDecimal.valueOf(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    /**
     * The template pair always carries the number ARAP, whatever id is passed, so a wrong id still
     * reports ARAP in its message. includeAdj is the flag whose effect
     * adjustmentsCountOnlyWhenIncluded shows.
     */
    private static CheckParam param(long templateId, boolean includeAdj) {
        return new CheckParam(Pair.onePair(1L, "M1"), Pair.onePair(30L, "ACT"), Pair.onePair(31L, "FY2026"), Pair.onePair(32L, "M12"),
                null, Pair.onePair(41L, "CNY"), includeAdj, false, new HashSet<>(), "1", Pair.onePair(templateId, "ARAP"), CheckCreateTypeEnum.MANUAL);
    }

    /**
     * Only the last feedback entry is read, and its success flag must be TRUE even when the check
     * itself reports a problem. In that case the problem travels as errorInfo inside the
     * deserialized result map, not as a failed task.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(kd.bos.schedule.executor.AbstractTask task, Map<String, Object> params) {
        task.execute(RequestContext.get(), params);
        List<Map<String, Object>> feedback = task.getFeedback();
        Map<String, Object> custom = (Map<String, Object>) feedback.get(feedback.size() - 1).get("customData");
        assertEquals(Boolean.TRUE, custom.get("success"));
        return (Map<String, Object>) ObjectSerialUtil.deSerializedBytes((String) custom.get("executeCheckRes"));
    }

    /**
     * get() throws when no record has that counterparty number, so a missing record fails the test
     * rather than returning null.
     */
    private static DynamicObject record(String ic) {
        return MemoryStore.rows("bcm_checkrecord").stream().filter(r -> ic.equals(r.getString("icnumber"))).findFirst().get();
    }

    @Test
    void theActionCheckReconcilesEachEntityWithItsCounterparties() {
        Map<String, Object> params = new HashMap<>();
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(param(95L, false)));
        params.put("entities", ObjectSerialUtil.toByteSerialized(Arrays.asList(Tuple.create(12L, "A", "A Co"), Tuple.create(13L, "B", "B Co"))));

        Map<String, Object> res = run(new ActionCheckTask(), params);

        // A|B is 100 - 100 = 0. A|C is 80 - 70 = 10, because the 10 on ERAdj is left out without
        // adjustments.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) res.get("A|B")));
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) res.get("A|C")));
        // The unbalanced A-C record gets status "2", and the balanced A-B record gets status "1".
        assertEquals("2", record("C").getString("status"));
        assertEquals("1", record("B").getString("status"));
    }

    @Test
    void adjustmentsCountOnlyWhenIncluded() {
        Map<String, Object> params = new HashMap<>();
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(param(95L, true)));
        params.put("entities", ObjectSerialUtil.toByteSerialized(Arrays.asList(Tuple.create(12L, "A", "A Co"))));

        Map<String, Object> res = run(new ActionCheckTask(), params);

        // With adjustments, C's side is 70 + 10 = 80, so A|C is 80 - 80 = 0.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) res.get("A|C")));
    }

    @Test
    void aMissingTemplateStopsTheCheckWithItsMessage() {
        Map<String, Object> params = new HashMap<>();
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(param(99L, false)));
        params.put("entities", ObjectSerialUtil.toByteSerialized(Arrays.asList(Tuple.create(12L, "A", "A Co"))));

        Map<String, Object> res = run(new ActionCheckTask(), params);

        // The message names the template number from the pair, and no check record is written
        // before the check stops.
        assertEquals("对账模板ARAP不存在。", res.get("errorInfo"));
        assertTrue(MemoryStore.rows("bcm_checkrecord").isEmpty());
    }

    @Test
    void theBatchDiffProcessAcceptsTheEntitysDifferencesAndReportsAnEntityWithoutRecords() {
        // Record 960 is entity 12 against C with a difference of 10. Record 962 belongs to entity
        // 13 against A; both start at status "2".
        StandIn.row("bcm_checkrecord", "id", 960L, "model", 1L, "scenario", 30L, "year", 31L, "period", 32L, "entity", 12L, "icnumber", "C",
                "template", 95L, "myamount", 80, "oppamount", 70, "diffamount", 10, "status", "2");
        StandIn.row("bcm_checkrecord", "id", 962L, "model", 1L, "scenario", 30L, "year", 31L, "period", 32L, "entity", 13L, "icnumber", "A",
                "template", 95L, "myamount", 0, "oppamount", 100, "diffamount", -100, "status", "2");
        // The multimap keys an entity (id, number) to record ids. Entity 14/C is mapped to record
        // 962, which belongs to entity 13, so C ends up with nothing it can process.
        HashMultimap<Pair<Long, String>, Long> mul = HashMultimap.create();
        mul.put(Pair.onePair(12L, "A"), 960L);
        mul.put(Pair.onePair(14L, "C"), 962L);
        Map<String, Object> params = new HashMap<>();
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(param(95L, false)));
        params.put("mulEntityMap", ObjectSerialUtil.toByteSerialized(mul));

        Map<String, Object> res = run(new BatchDiffProcessTask(), params);

        // Record 960 moves to status "3", and the error names C. Record 962 keeps status "2".
        assertEquals("3", res.get("960"));
        assertEquals("组织C没有可处理的对账记录。", res.get("errorInfo"));
        assertEquals("3", record("C").getString("status"));
        assertEquals("2", record("A").getString("status"));
    }

    @Test
    void theBatchRecheckLeavesARecordOfAnotherTemplateAsItWas() {
        // Template 96 uses other accounts, so cells written under ARAP accounts never feed it.
        StandIn.row("bcm_checktemplate", "id", 96L, "number", "OTHER", "myaccounts", "OR1221", "oppaccounts", "OP2241");
        // Records 960 and 963 share entity and counterparty and differ only by template, which
        // isolates the template filter.
        StandIn.row("bcm_checkrecord", "id", 960L, "model", 1L, "scenario", 30L, "year", 31L, "period", 32L, "entity", 12L, "icnumber", "C",
                "template", 95L, "myamount", 0, "oppamount", 0, "diffamount", 0, "status", "1");
        StandIn.row("bcm_checkrecord", "id", 963L, "model", 1L, "scenario", 30L, "year", 31L, "period", 32L, "entity", 12L, "icnumber", "C",
                "template", 96L, "myamount", 5, "oppamount", 5, "diffamount", 0, "status", "1");
        HashMultimap<Pair<Long, String>, Long> mul = HashMultimap.create();
        mul.put(Pair.onePair(12L, "A"), 960L);
        mul.put(Pair.onePair(12L, "A"), 963L);
        CheckParam param = param(95L, false);
        // In RECHECK mode the task recomputes the selected records instead of accepting their
        // differences.
        param.setDiffModeEnum(DiffModeEnum.RECHECK);
        Map<String, Object> params = new HashMap<>();
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(param));
        params.put("mulEntityMap", ObjectSerialUtil.toByteSerialized(mul));

        Map<String, Object> res = run(new BatchDiffProcessTask(), params);

        // Record 960 is recomputed from the cube as 80 - 70 = 10, so its status goes from "1" to
        // "2".
        assertEquals("2", res.get("960"));
        // Record 963 belongs to template 96 while the parameter names 95, so its status and its
        // amount of 5 stay as stored.
        DynamicObject other = MemoryStore.get("bcm_checkrecord", 963L);
        assertEquals("1", other.getString("status"));
        assertEquals(0, BigDecimal.valueOf(5).compareTo(other.getBigDecimal("myamount")));
    }
}
