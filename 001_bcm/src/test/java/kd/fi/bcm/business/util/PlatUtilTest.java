/*
 * Checks that PlatUtil.executeWithTX rolls back the rows a failing lambda wrote and rethrows the
 * lambda's exception. It also checks that executeWithTXNew keeps what its lambda writes.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class PlatUtilTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void failedWorkInATransactionIsRolledBackAndRethrown() {
        assertThrows(IllegalStateException.class, () -> PlatUtil.executeWithTX(tx -> {
            StandIn.row("bcm_model", "number", "M1");
            throw new IllegalStateException("stop");
        }));
        // The row added inside the failed transaction is gone, so bcm_model is empty again.
        assertTrue(MemoryStore.rows("bcm_model").isEmpty());

        PlatUtil.executeWithTXNew(tx -> StandIn.row("bcm_model", "number", "M2"));
        assertEquals("M2", MemoryStore.rows("bcm_model").get(0).getString("number"));
    }
}
