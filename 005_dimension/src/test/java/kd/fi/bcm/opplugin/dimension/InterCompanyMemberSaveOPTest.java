/*
 * Saves the intercompany member A through InterCompanyMemberSaveOP with different sets of
 * forbidden periods, then checks the messages and the stored rows. setUp builds model 1 with begin
 * period "1", a fiscal year FY2024, parameter CM060 set to true, and the root ICEntity with member
 * A under it at storagetype 3. The member helper edits the stored A, so every save here is an
 * update of row 410.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

class InterCompanyMemberSaveOPTest {

    private DynamicObject model;
    private DynamicObject dimension;

    @BeforeEach
    void setUp() throws Exception {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "beginperiod", "1");
        dimension = StandIn.row("bcm_dimension", "id", 13L, "number", "InternalCompany", "model", 1L);
        StandIn.row("bcm_fymembertree", "number", "FY2024", "model", 1L);
        StandIn.row("epbs_paramsetting", "model", 1L, "number", "CM060", "value", "true");
        StandIn.row("bcm_icmembertree", "id", 401L, "number", "ICEntity", "storagetype", "1", "model", 1L, "dimension", 13L);
        StandIn.row("bcm_icmembertree", "id", 410L, "number", "A", "storagetype", "3", "parent", 401L, "model", 1L, "dimension", 13L);
    }

    /**
     * Reads the arguments as pairs of start and end date text. A null end leaves the record open,
     * and an odd count fails on the last start.
     */
    private DynamicObject member(String... periods) throws Exception {
        DynamicObject a = MemoryStore.get("bcm_icmembertree", 410L);
        a.set("model", model);
        a.set("dimension", dimension);
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (int i = 0; i < periods.length; i += 2) {
            DynamicObject record = new DynamicObject("forbiddenrecords");
            record.set("forbiddeneffdate", DateTimeUtils.parseDate(periods[i]));
            record.set("forbiddenexpdate", periods[i + 1] == null ? null : DateTimeUtils.parseDate(periods[i + 1]));
            records.add(record);
        }
        a.set("forbiddenrecords", records);
        return a;
    }

    @Test
    void continuousForbiddenPeriodsAreSavedAndTheSharedNodesSynced() throws Exception {
        StandIn.row("bcm_icmembertree", "id", 402L, "number", "ICOEntity", "storagetype", "1", "model", 1L, "dimension", 13L);
        // Two rows share the number C, one under each root, both stored at storagetype 1 with
        // copyfrom 0.
        StandIn.row("bcm_icmembertree", "id", 420L, "number", "C", "storagetype", "1", "parent", 401L, "copyfrom", 0L, "model", 1L, "dimension", 13L);
        StandIn.row("bcm_icmembertree", "id", 421L, "number", "C", "storagetype", "1", "parent", 402L, "copyfrom", 0L, "model", 1L, "dimension", 13L);
        List<String> errors = OperationServiceHelper.executeSave(new InterCompanyMemberSaveOP(), "bcm_icmembertree", "save",
            member("2024-01-01", "2024-02-29", "2024-03-01", null));
        assertEquals(Collections.emptyList(), errors);
        // Both records are kept, the second without an end.
        assertEquals(2, MemoryStore.get("bcm_icmembertree", 410L).getDynamicObjectCollection("forbiddenrecords").size());
        DynamicObject share = MemoryStore.get("bcm_icmembertree", 421L);
        // After the save, the second C is expected at storagetype 2, pointing at the first C
        // through copyfrom.
        assertEquals(Arrays.asList("2", 420L), Arrays.asList(share.getString("storagetype"), share.getLong("copyfrom")));
    }

    @Test
    void forbiddenPeriodsWithAGapAreRejected() throws Exception {
        List<String> errors = OperationServiceHelper.executeSave(new InterCompanyMemberSaveOP(), "bcm_icmembertree", "save",
            member("2024-01-01", "2024-01-31", "2024-03-01", null));
        // A month with no record lies between the two records and breaks the chain. The save fails
        // with one message, and the stored A keeps no records.
        assertEquals(Collections.singletonList("禁用记录时间上不连续，请检查并修改。"), errors);
        assertEquals(0, MemoryStore.get("bcm_icmembertree", 410L).getDynamicObjectCollection("forbiddenrecords").size());
    }

    @Test
    void continuousForbiddenPeriodsEnteredOutOfOrderPass() throws Exception {
        // the merge walked the records as entered, so three continuous ones out of order were rejected
        List<String> errors = OperationServiceHelper.executeSave(new InterCompanyMemberSaveOP(), "bcm_icmembertree", "save",
            member("2024-03-01", null, "2024-02-01", "2024-02-29", "2024-01-01", "2024-01-31"));
        // Sorted by start, each record begins the day after the previous one ends, so the order of
        // entry does not matter.
        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    void forbiddenPeriodsStartingAfterTheModelOpensAreRejected() throws Exception {
        // The only record starts a month later than the first record in the passing tests. Only
        // the count of messages is checked.
        List<String> errors = OperationServiceHelper.executeSave(new InterCompanyMemberSaveOP(), "bcm_icmembertree", "save",
            member("2024-02-01", null));
        assertEquals(1, errors.size());
    }
}
