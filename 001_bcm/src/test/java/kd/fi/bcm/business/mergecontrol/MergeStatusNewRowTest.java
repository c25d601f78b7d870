/*
 * Checks that the merge-control status row created for a currency with no existing row takes the
 * check-processing status. setUp stores the entity path Entity > Group > B, with B in CNY, and an
 * existing CNY status row for B at scenario 30, year 31, period 33. The test initialises B's rows,
 * marks check processing for HKD, and expects exactly one HKD row, with chkstatus Z.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class MergeStatusNewRowTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject root = StandIn.row("bcm_entitymembertree", "id", 10L, "number", "Entity", "longnumber", "Entity", "model", model);
        // The currency object is built but not stored as a row; Group and B carry it only as their
        // currency.
        DynamicObject cny = new DynamicObject("bcm_currencymembertree");
        cny.set("number", "CNY");
        DynamicObject group = StandIn.row("bcm_entitymembertree", "id", 11L, "number", "Group", "longnumber", "Entity!Group",
                "storagetype", "1", "parent", root, "model", model, "currency", cny);
        StandIn.row("bcm_entitymembertree", "id", 13L, "number", "B", "longnumber", "Entity!Group!B", "storagetype", "1",
                "parent", group, "model", model, "currency", cny);
        StandIn.row("bcm_mergecontrolstatus", "id", 950L, "model", 1L, "scenario", 30L, "year", 31L, "period", 33L,
                "orgnumber", "B", "currencynumber", "CNY", "calculatestatus", "C", "chkstatus", "C", "flowstatus", "A");
    }

    @Test
    void theRowCreatedForACurrencyTakesTheCheckStatus() {
        // Initialisation runs first for org 13, B. No HKD row is set up anywhere, so the single
        // HKD row the assertion finds must come from updateChkStatusProcessing.
        MergeStatusService.getInstance().batchInitMcData(1L, 30L, 31L, 33L, Collections.singletonList(13L));
        MergeStatusHelper.updateChkStatusProcessing(1L, 30L, 31L, 33L, 13L, "HKD");
        assertEquals(Collections.singletonList("Z"), MemoryStore.rows("bcm_mergecontrolstatus").stream()
                .filter(r -> "HKD".equals(r.getString("currencynumber"))).map(r -> r.getString("chkstatus")).collect(Collectors.toList()));
    }
}
