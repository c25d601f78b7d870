/*
 * Checks that VersionParam maps the period id it is given to a month period in M1's period tree.
 * Quarter Q_Q2 and year-to-date YD_06 both give M_M06 (36), a month gives itself, and an unknown
 * id gives 0.
 */
package kd.fi.bcm.business.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

/**
 * Periods of M1: Period > (Q_Q2 > M_M06, YD_M06 > YD_06, M_M01).
 */
class VersionParamTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject root = period(30L, "Period", null, model);
        DynamicObject q2 = period(32L, "Q_Q2", root, model);
        period(36L, "M_M06", q2, model);
        period(37L, "YD_06", period(35L, "YD_M06", root, model), model);
        period(31L, "M_M01", root, model);
    }

    private static DynamicObject period(long id, String number, DynamicObject parent, DynamicObject model) {
        // Each longnumber is the parent's longnumber, then '!', then the number, for example
        // Period!Q_Q2!M_M06. The root's longnumber is its own number.
        return StandIn.row("bcm_periodmembertree", "id", id, "number", number, "name", number,
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number, "parent", parent, "model", model);
    }

    @Test
    void quartersAndYearToDatePeriodsMapToTheirMonth() {
        // Quarter 32 resolves to its month child 36.
        assertEquals(36L, new VersionParam(1L, 0L, 0L, 32L).getPeriodId());
        // YD_06 (37) also resolves to 36, although it sits under YD_M06 and not under the quarter.
        assertEquals(36L, new VersionParam(1L, 0L, 0L, 37L).getPeriodId());
        assertEquals(31L, new VersionParam(1L, 0L, 0L, 31L).getPeriodId());
        // An id that is not in the tree yields 0.
        assertEquals(0L, new VersionParam(1L, 0L, 0L, 99L).getPeriodId());
    }
}
