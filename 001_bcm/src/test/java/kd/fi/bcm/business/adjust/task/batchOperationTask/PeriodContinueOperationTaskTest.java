/*
 * Continues the audited adjustments of M01 into period M02 through dispatchContinueTaskSync and
 * checks that the copy happens only once. The test builds an ERAdj adjustment at Group with two
 * balancing rows, A for 100 and B for -100. It runs the continue twice for org Sub1, then looks
 * for exactly one copy with source type 4 that points back to the source and holds both amounts in
 * M02.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

class PeriodContinueOperationTaskTest {

    /** The audited adjustment of M01 is copied with its entries into M02 as a continued one, and only once. */
    @Test
    void continuesTheAuditedAdjustmentsOnce() {
        ShareFixture fixture = new ShareFixture();
        // M02, id 5, is the target period that the context in continueInto5 names.
        StandIn.row("bcm_periodmembertree", "id", 5L, "number", "M02", "model", fixture.model);
        DynamicObject source = fixture.adjust(501L, "ADJ-101", "ERAdj");
        // journaltype is set and the row is put back so that the stored adjustment carries it.
        source.set("journaltype", 1);
        MemoryStore.put("bcm_rptadjust", source);
        for (long id : new long[]{601L, 602L}) {
            fixture.data(id, source, "1", id == 601L ? "A" : "B", "C", id == 601L ? "100" : "-100");
            DynamicObject data = MemoryStore.get("bcm_rptadjustdata", id);
            // Each row copies the header's model, scenario, year and period and is marked as
            // default currency, then is stored again.
            Arrays.asList("model", "scenario", "year", "period").forEach(version -> data.set(version, source.get(version)));
            data.set("isdefaultcurrency", "1");
            MemoryStore.put("bcm_rptadjustdata", data);
        }
        // The same two ids are also written to t_bcm_rptadjustdata, each linked to model 1 and
        // adjustment 501.
        DB.execute(BCMConstant.DBROUTE, "insert into t_bcm_rptadjustdata (fid, fmodelid, fadjustid) values (601, 1, 501), (602, 1, 501)");

        // The first run continues one adjustment; the second finds nothing left to continue, so
        // its count is 0.
        assertEquals(1, continueInto5().getSuccessConut().get());
        assertEquals(0, continueInto5().getCount());

        // sourcetype 4 marks the continued copy, and extend holds the source id 501.
        List<DynamicObject> continued = MemoryStore.rows("bcm_rptadjust").stream()
                .filter(adjust -> adjust.getInt("sourcetype") == 4).collect(Collectors.toList());
        assertEquals(1, continued.size());
        assertEquals(501L, continued.get(0).getLong("extend"));
        assertEquals(5L, continued.get(0).getDynamicObject("period").getLong("id"));
        // Collects the copy's rows in period 5 and sorts them so the check does not depend on row
        // order.
        List<BigDecimal> moneys = MemoryStore.rows("bcm_rptadjustdata").stream()
                .filter(data -> data.getDynamicObject("adjust").getLong("id") == continued.get(0).getLong("id"))
                .filter(data -> data.getDynamicObject("period").getLong("id") == 5L)
                .map(data -> data.getBigDecimal("summoney")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(new BigDecimal("-100"), new BigDecimal("100")), moneys);
    }

    /**
     * Continues into period 5 for org 13, Sub1, the parent of A and B.
     */
    private static AdjRecordLog continueInto5() {
        return AdjustOperTaskSchedulePlan.dispatchContinueTaskSync(new AdjustOperationContext(1L, 2L, 3L, 5L),
                AdjustOperTypeEnum.PERIODCONTINUEOPERATION, new HashSet<>(Collections.singleton(13L)), new HashMap<>());
    }
}
