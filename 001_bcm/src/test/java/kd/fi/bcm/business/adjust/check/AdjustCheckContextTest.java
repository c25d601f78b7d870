/*
 * Checks that adjustment check contexts with the same model, scenario and year but different
 * periods take separate lock keys. setUp registers model M1 with its Actual, FY2025, M01 and M02
 * members. The test then prepares the same adjustment and key in a January and a February context,
 * requests both locks, reads the keys held by the LOCK_ADJUSTREDIS locker and releases both.
 */
package kd.fi.bcm.business.adjust.check;

import static kd.fi.bcm.common.StandIn.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustLockOperFactory;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

class AdjustCheckContextTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = row("bcm_model", "id", 1L, "number", "M1");
        row("bcm_scenemembertree", "id", 2L, "number", "Actual", "model", model);
        row("bcm_fymembertree", "id", 3L, "number", "FY2025", "model", model);
        row("bcm_periodmembertree", "id", 4L, "number", "M01", "model", model);
        row("bcm_periodmembertree", "id", 5L, "number", "M02", "model", model);
    }

    /** The lock group prefix follows each context's own period, also on one thread. */
    @Test
    void lockGroupCarriesTheContextsVersion() {
        AdjustCheckContext january = new AdjustCheckContext(1L, 2L, 3L, 4L);
        AdjustCheckContext february = new AdjustCheckContext(1L, 2L, 3L, 5L);
        january.addPreparedLockKey("ADJ-001", "2001");
        february.addPreparedLockKey("ADJ-001", "2001");
        // Both requests return true for key 2001, because each context's key carries its own
        // period.
        assertEquals(Map.of("2001", true), january.getLocker().batchRequest());
        assertEquals(Map.of("2001", true), february.getLocker().batchRequest());
        // A key joins with underscores the model id, the model, scenario, year and period numbers,
        // the adjustment and the key. Ids 1, 2, 3 and 4 give 1_M1_Actual_FY2025_M01_ADJ-001_2001.
        // The TreeSets make the check ignore order.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("1_M1_Actual_FY2025_M01_ADJ-001_2001", "1_M1_Actual_FY2025_M02_ADJ-001_2001")),
                new TreeSet<>(AdjustLockOperFactory.getLockerInstance(AdjustLockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTREDIS)
                        .getAllKeys(AdjustLockOperTypeEnum.RecomputeLocker.entityKey())));
        // Releasing both keeps these keys from outliving the test.
        january.getLocker().batchRelease();
        february.getLocker().batchRelease();
    }
}
