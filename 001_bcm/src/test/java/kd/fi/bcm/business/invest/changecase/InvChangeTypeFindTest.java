/*
 * Inserts the default change types for model 11 and expects findChangeType to return 16 of them
 * for that model and none for model 12.
 */
package kd.fi.bcm.business.invest.changecase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.StandIn;

class InvChangeTypeFindTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void theDefaultTypesInsertedForAModelAreFoundForIt() {
        InvChangeTypeServiceHelper.setDefaultChangeType(11L);
        assertEquals(16, InvChangeTypeServiceHelper.findChangeType(11L).size());
        assertEquals(0, InvChangeTypeServiceHelper.findChangeType(12L).size());
    }
}
