/*
 * Checks that getCarryLast carries year FY2024 (id 31) at period M_M01 (id 41) from period M_M12
 * (id 42) of FY2023. The result is a pair of that period's id and the prior year's number.
 */
package kd.fi.bcm.business.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

class CarryServiceHelperTest {

    @Test
    void aYearIsCarriedFromTheLastMonthOfTheYearBefore() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Each entry holds the member entity, id and number. The number also serves as the name
        // and the long number.
        for (Object[] m : new Object[][]{{"bcm_fymembertree", 30L, "FY2023"}, {"bcm_fymembertree", 31L, "FY2024"},
                {"bcm_periodmembertree", 41L, "M_M01"}, {"bcm_periodmembertree", 42L, "M_M12"}}) {
            StandIn.row((String) m[0], "id", m[1], "number", m[2], "name", m[2], "longnumber", m[2], "model", model);
        }

        // The expected pair is the id 42 of M_M12 together with the year number FY2023.
        assertEquals(Pair.of(42L, "FY2023"), CarryServiceHelper.getCarryLast(1L, 0L, 31L, 41L));
    }
}
