/*
 * Tests how IntegrateServiceHelper picks scheme/org pairs to collect and writes
 * bcm_isschemeexecuterec rows. setUp makes root Entity with children A and B, scenes Actual and
 * Budget, FY2024, M03, currency EC and three schemes from NGACC_C to NG: S1 (Actual, from M01), S2
 * (Budget, from M01) and S3 (Actual, from M06), each assigned on root. Tests then filter by
 * scenario, date and status, or apply extra assignments and single maps to the org table.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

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

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class IntegrateServiceHelperTest {

    private DynamicObject model;
    private DynamicObject ng;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "model", model);
        DynamicObject root = member("bcm_entitymembertree", 10L, "Entity", null);
        member("bcm_entitymembertree", 11L, "A", root);
        member("bcm_entitymembertree", 12L, "B", root);
        member("bcm_scenemembertree", 20L, "Actual", null);
        member("bcm_scenemembertree", 21L, "Budget", null);
        member("bcm_fymembertree", 30L, "FY2024", null);
        member("bcm_periodmembertree", 40L, "M03", null);
        member("bcm_currencymembertree", 50L, "EC", null);
        ng = StandIn.row("bcm_isproduct", "id", 60L, "number", "NG");
        DynamicObject gl = StandIn.row("bcm_isproduct", "id", 61L, "number", "NGACC_C");
        scheme(70L, "S1", gl, "Actual", "M01");
        scheme(71L, "S2", gl, "Budget", "M01");
        scheme(72L, "S3", gl, "Actual", "M06");
        for (long id = 70L; id <= 72L; id++) {
            assign(id, 10L, 50, "1");
        }
    }

    /**
     * Child longnumber is parent number, "!", own number, e.g. Entity!A.
     */
    private DynamicObject member(String entity, long id, String number, DynamicObject parent) {
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber",
                parent == null ? number : parent.getString("number") + "!" + number, "parent", parent, "model", model,
                "storagetype", "1");
    }

    /**
     * Finds the scene by number; get() throws NoSuchElementException if no such scene exists.
     * beginperiod is an unstored row carrying only the number.
     */
    private void scheme(long id, String number, DynamicObject src, String scenario, String beginPeriod) {
        DynamicObject scen = new DynamicObject("bcm_isscheme_scen");
        scen.set("scenario", MemoryStore.rows("bcm_scenemembertree").stream()
                .filter(r -> scenario.equals(r.getString("number"))).findFirst().get());
        kd.bos.dataentity.entity.DynamicObjectCollection scens = new kd.bos.dataentity.entity.DynamicObjectCollection();
        scens.add(scen);
        StandIn.row("bcm_isscheme", "id", id, "number", number, "model", model, "enable", true, "issrc", src,
                "istarg", ng, "scenarioentry", scens, "beginyear", MemoryStore.get("bcm_fymembertree", 30L),
                "beginperiod", row("M", beginPeriod));
    }

    private static DynamicObject row(String entity, String number) {
        DynamicObject row = new DynamicObject(entity);
        row.set("number", number);
        return row;
    }

    /**
     * Points the assignment at stored scheme and entity rows by id, so both must exist first.
     */
    private void assign(long schemeId, long entityId, int range, String applytype) {
        StandIn.row("bcm_isschemeassignentity", "model", model, "scheme", MemoryStore.get("bcm_isscheme", schemeId),
                "entity", MemoryStore.get("bcm_entitymembertree", entityId), "range", range, "applytype", applytype);
    }

    /**
     * One "scheme|org" string per execution record, sorted, so a second record for the same pair
     * would show as a duplicate.
     */
    private static List<String> records() {
        return MemoryStore.rows("bcm_isschemeexecuterec").stream()
                .map(r -> r.getString("scheme.number") + "|" + r.getString("org.number")).sorted().collect(Collectors.toList());
    }

    @Test
    void doCollectRunsEachRequestedOrgOfTheSchemesInScenarioAndDate() {
        // S2 is a Budget scheme and S3 begins after M03: only S1 is collected, for A and B
        IntegrateServiceHelper.doCollect(true, 9L, 1L, Arrays.asList(11L, 12L), 20L, 30L, 40L,
                Arrays.asList(70L, 71L, 72L), new HashSet<>(Collections.singletonList(" ")));
        assertEquals(Arrays.asList("S1|A", "S1|B"), records());
        // The log id passed as the second argument is written on the record.
        assertEquals(9L, MemoryStore.rows("bcm_isschemeexecuterec").get(0).getLong("logid"));
    }

    @Test
    void aSchemeWithAnEndYearButNoEndPeriodIsCollectedInThatYear() {
        DynamicObject s1 = MemoryStore.get("bcm_isscheme", 70L);
        // endyear FY2024 is set with no endperiod; the scheme still counts as running in M03.
        s1.set("endyear", MemoryStore.get("bcm_fymembertree", 30L));
        MemoryStore.put("bcm_isscheme", s1);
        IntegrateServiceHelper.doCollect(true, 9L, 1L, Collections.singletonList(11L), 20L, 30L, 40L,
                Collections.singletonList(70L), new HashSet<>());
        assertEquals(Collections.singletonList("S1|A"), records());
    }

    @Test
    void aTargetStatusKeepsOnlyPairsInThatStatusAndAPairWithoutRecordIsReady() {
        IntegrateServiceHelper.doCollect(true, 9L, 1L, Collections.singletonList(11L), 20L, 30L, 40L,
                Collections.singletonList(70L), new HashSet<>());
        // The status written by the first run, for pair S1/A.
        String done = MemoryStore.rows("bcm_isschemeexecuterec").get(0).getString("collectstatus");
        // A has a record in status done, B none (ready): asking for ready collects B only
        IntegrateServiceHelper.doCollect(true, 9L, 1L, Arrays.asList(11L, 12L), 20L, 30L, 40L,
                Collections.singletonList(70L), new HashSet<>(Collections.singletonList("0")));
        // A appears once, so asking for status "0" left it alone and added a record for B only.
        assertEquals(Arrays.asList("S1|A", "S1|B"), records());
        // The first stored record keeps the status it had after the first run.
        assertEquals(done, MemoryStore.rows("bcm_isschemeexecuterec").get(0).getString("collectstatus"));
    }

    @Test
    void assignmentsAreAppliedInOrderAndSingleMapsNarrowTheOrgs() {
        // S1 takes every org below Entity, then removes B (applytype 0); S3 maps A to IGNORE
        assign(70L, 12L, 10, "0");
        // Scheme 72, target dimension 5 (Entity): A maps to IGNORE; the second map, x to *, is
        // also present.
        StandIn.row("bcm_issinglemap", "schemeid", 72L, "targdim", 5L, "srcmembnumber", "A", "targmembnumber", "IGNORE");
        StandIn.row("bcm_issinglemap", "schemeid", 72L, "targdim", 5L, "srcmembnumber", "x", "targmembnumber", "*");
        Map<String, Long> orgs = new HashMap<>();
        orgs.put("A", 11L);
        orgs.put("B", 12L);
        DynamicObject[] assigns = IntegrateServiceHelper.getSchemeAssignRecords(1L, Arrays.asList(70L, 72L));
        Table<Long, Long, DynamicObject> table = IntegrateServiceHelper.getSchemeOrgIdTable(1L, orgs, assigns);
        // Both schemes keep at least one org.
        assertEquals("[70, 72]", table.rowKeySet().stream().sorted().collect(Collectors.toList()).toString());
        // 70 keeps only A (11): root brings A and B, then the applytype 0 assignment drops B.
        assertEquals("[11]", table.row(70L).keySet().toString());
        // 72 keeps only B (12) because A maps to IGNORE.
        assertEquals("[12]", table.row(72L).keySet().toString());
    }
}
