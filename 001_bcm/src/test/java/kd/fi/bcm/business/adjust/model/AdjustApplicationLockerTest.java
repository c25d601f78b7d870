package kd.fi.bcm.business.adjust.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

class AdjustApplicationLockerTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    /** A held key is refused to a second request until its holder releases it (data mutex). */
    @Test
    void heldKeyIsRefusedUntilReleased() {
        AdjustApplicationLocker first = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);
        first.addPreparedLockKey("100", "1001", "share");
        first.addPreparedLockKey("100", "1002", "share");
        assertEquals(Map.of("1001", true, "1002", true), first.batchRequest());

        // Clears this thread's cached lock state so the next locker does not share it with the
        // first.
        ThreadCache.clear();
        AdjustApplicationLocker second = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);
        second.addPreparedLockKey("100", "1002", "continue");
        second.addPreparedLockKey("100", "1003", "continue");
        // The result maps each key: 1002, held by the first locker, is refused, while the free
        // 1003 is granted.
        assertEquals(Map.of("1002", false, "1003", true), second.batchRequest());
        // only the key it got is released
        assertEquals(Map.of("1003", true), second.batchRelease());

        // Releasing 1002 lets the third locker take it.
        assertEquals(Map.of("1001", true, "1002", true), first.batchRelease());
        ThreadCache.clear();
        AdjustApplicationLocker third = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);
        third.addPreparedLockKey("100", "1002", "continue");
        assertEquals(Map.of("1002", true), third.batchRequest());
        third.batchRelease();
    }

    /** A second locker of the same thread that is refused a held key leaves the holder able to release it. */
    @Test
    void refusedLockerOfTheSameThreadLeavesTheHolderItsKey() {
        AdjustApplicationLocker first = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);
        first.addPreparedLockKey("100", "1001", "share");
        assertEquals(Map.of("1001", true), first.batchRequest());

        // Same thread and no cache clear: this locker must not take over, or free, the first
        // locker's key.
        AdjustApplicationLocker second = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);
        second.addPreparedLockKey("100", "1001", "continue");
        assertEquals(Map.of("1001", false), second.batchRequest());
        second.batchRelease();

        // Still true, so the refused locker's release left 1001 with its holder.
        assertEquals(Map.of("1001", true), first.batchRelease());
    }

    /** The lock type is the enum's own unless the global isForceAdjustDataMutexLock forces the data mutex; no enum is the data mutex. */
    @Test
    void lockTypeFollowsEnumUnlessForced() {
        assertEquals(AdjustLockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTREDIS, AdjustApplicationLocker.getLockType(AdjustLockOperTypeEnum.RecomputeLocker));
        // With no enum, the lock type is the data mutex.
        assertEquals(AdjustLockOperTypeEnum.LOCKTYPE.LOCK_DATAMUTEX, AdjustApplicationLocker.getLockType(null));
        StandIn.row("epbs_paramsetting", "model", 0L, "number", "isForceAdjustDataMutexLock", "value", "true");
        // Once the setting is "true", even RecomputeLocker gets the data mutex.
        assertEquals(AdjustLockOperTypeEnum.LOCKTYPE.LOCK_DATAMUTEX, AdjustApplicationLocker.getLockType(AdjustLockOperTypeEnum.RecomputeLocker));
    }

    /** The cache-based locker (RecomputeLocker) refuses a held key, also to the same user, and frees it on release. */
    @Test
    void cacheLockerRefusesHeldKey() {
        AdjustApplicationLocker first = new AdjustApplicationLocker(AdjustLockOperTypeEnum.RecomputeLocker);
        first.addPreparedLockKey("M_S_Y_P_g", "dim1", "recompute");
        assertEquals(Map.of("dim1", true), first.batchRequest());

        ThreadCache.clear();
        AdjustApplicationLocker second = new AdjustApplicationLocker(AdjustLockOperTypeEnum.RecomputeLocker);
        second.addPreparedLockKey("M_S_Y_P_g", "dim1", "recompute");
        // Refused even after the thread cache is cleared, because the key stays recorded until its
        // holder releases it.
        assertEquals(Map.of("dim1", false), second.batchRequest());

        first.batchRelease();
        // The same refused locker can request again and succeed once the key is freed.
        assertEquals(Map.of("dim1", true), second.batchRequest());
        second.batchRelease();
    }
}
