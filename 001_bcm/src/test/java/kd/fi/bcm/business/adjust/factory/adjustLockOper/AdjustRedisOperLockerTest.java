package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class AdjustRedisOperLockerTest {

    /** The lock records are kept 3 hours, given to the cache in seconds, not milliseconds. */
    @Test
    void keepTimeIsGivenInSeconds() throws Exception {
        // Read by reflection because the constant is private; 3 * 60 * 60 = 10800 seconds.
        Field keep = AdjustRedisOperLocker.class.getDeclaredField("CACHE_KEEP_TIME_S");
        keep.setAccessible(true);
        assertEquals(3 * 60 * 60, keep.getInt(null));
    }
}
