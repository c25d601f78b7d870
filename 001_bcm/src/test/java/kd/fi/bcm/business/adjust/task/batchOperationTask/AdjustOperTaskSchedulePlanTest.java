/*
 * Drives the three dispatch entry points of AdjustOperTaskSchedulePlan on the ShareFixture model.
 * It checks the operation record that each run stores in bcm_adjustoperrecord and the share
 * relation rows the split share creates. The sync forms return an AdjRecordLog whose record id
 * leads back to the stored record; the unsync form is polled until its record settles. The
 * continue test first makes another locker hold an org lock, then checks that both the refused key
 * and the granted key are given back.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;

class AdjustOperTaskSchedulePlanTest {

    private ShareFixture fixture;

    @BeforeEach
    void setUp() {
        // A new fixture for each test; its constructor resets the seeded data.
        fixture = new ShareFixture();
    }

    /** The operation is recorded, handed to its task (split share) and ends completed with one success and one error. */
    @Test
    void dispatchRunsTheOperationsTask() {
        // ADJ-101 has process ERAdj and a row between A and B for 100. ADJ-102 has IRpt and is
        // expected in the failed log, which gives a count of 2 with 1 success; mergeorg 13 is
        // Sub1.
        DynamicObject source = fixture.adjust(501L, "ADJ-101", "ERAdj");
        fixture.data(601L, source, "1", "A", "B", "100");
        fixture.data(602L, fixture.adjust(502L, "ADJ-102", "IRpt"), "1", "A", "B", "10");

        AdjRecordLog log = AdjustOperTaskSchedulePlan.dispatchOperTaskSync(context(), AdjustOperTypeEnum.SPILTSHAREOPERATION,
                Arrays.asList(501L, 502L), new HashMap<>(Collections.singletonMap("mergeorg", 13L)), null);

        DynamicObject record = MemoryStore.get("bcm_adjustoperrecord", log.getRecordLogDy().getLong("id"));
        assertEquals(AdjustOperationStatusEnum.COMPLETEDSTATUS.getStatus(), record.getInt("status"));
        assertEquals(2, record.getInt("count"));
        assertEquals(1, record.getInt("successcount"));
        assertTrue(record.getString("failedlog").contains("ADJ-102"), record.getString("failedlog"));
        assertEquals(1, MemoryStore.rows("bcm_adjustsharerela").size());
    }

    /** The UnSync form runs the same on the adjust-operation pool; the record shows when it is done. */
    @Test
    void unSyncRunsOnThePool() throws InterruptedException {
        DynamicObject source = fixture.adjust(501L, "ADJ-101", "ERAdj");
        fixture.data(601L, source, "1", "A", "B", "100");

        AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(context(), AdjustOperTypeEnum.SPILTSHAREOPERATION,
                Collections.singletonList(501L), new HashMap<>(Collections.singletonMap("mergeorg", 13L)));

        DynamicObject record = null;
        // Polls up to 100 times, 50 ms apart (about five seconds), until a record exists and has
        // left the start status. The first stored record is taken because only one dispatch runs.
        for (int i = 0; i < 100 && (record == null || record.getInt("status") == AdjustOperationStatusEnum.STARTSTATUS.getStatus()); i++) {
            Thread.sleep(50);
            List<DynamicObject> records = MemoryStore.rows("bcm_adjustoperrecord");
            record = records.isEmpty() ? null : records.get(0);
        }
        assertEquals(AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus(), record.getInt("status"));
        assertEquals(1, MemoryStore.rows("bcm_adjustsharerela").size());
    }

    /** Continuing orgs another process is continuing is refused, and the org locks are given back. */
    @Test
    void continueRefusesOrgsBeingContinued() {
        AdjustApplicationLocker other = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);
        // The lock group is the model, scenario, year and period numbers plus the operation name,
        // joined by "_"; the key is the org id as text, "11" for A.
        other.addPreparedLockKey("M1_Actual_FY2025_M01_" + AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getName(), "11", "continue");
        other.batchRequest();
        // The thread cache is cleared, as the locker tests do between lockers, before the dispatch
        // builds its own locker.
        ThreadCache.clear();

        AdjRecordLog log = AdjustOperTaskSchedulePlan.dispatchContinueTaskSync(context(), AdjustOperTypeEnum.PERIODCONTINUEOPERATION,
                new HashSet<>(Arrays.asList(11L, 14L)), new HashMap<>());

        List<String> errors = log.toOperationResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
        // Only A (11) is refused; B (14) is not held by the other locker.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("当期A组织正在被延续"), errors.get(0));
        other.batchRelease();
        // B's lock was released with the refused operation
        ThreadCache.clear();
        // Getting key "14" here shows that the dispatch released B's lock along with the refused
        // operation.
        AdjustApplicationLocker next = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);
        next.addPreparedLockKey("M1_Actual_FY2025_M01_" + AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getName(), "14", "continue");
        assertEquals(Collections.singletonMap("14", true), next.batchRequest());
        next.batchRelease();
    }

    /**
     * Ids 1, 2, 3 and 4 are M1, Actual, FY2025 and M01 in the fixture.
     */
    private static AdjustOperationContext context() {
        return new AdjustOperationContext(1L, 2L, 3L, 4L);
    }
}
