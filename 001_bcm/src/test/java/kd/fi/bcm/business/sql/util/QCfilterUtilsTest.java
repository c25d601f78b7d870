/*
 * Checks year and period arithmetic on a model with years FY2023 (31) and FY2024 (32) and periods
 * M_M01 (41) and M_M12 (42). It covers the filter for the period before a year's first month and
 * the first and last day that EntityVersioningUtil gives for a month.
 */
package kd.fi.bcm.business.sql.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.StandIn;

class QCfilterUtilsTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_fymembertree", "id", 31L, "number", "FY2023", "model", 1L);
        StandIn.row("bcm_fymembertree", "id", 32L, "number", "FY2024", "model", 1L);
        StandIn.row("bcm_periodmembertree", "id", 41L, "number", "M_M01", "model", 1L);
        StandIn.row("bcm_periodmembertree", "id", 42L, "number", "M_M12", "model", 1L);
    }

    @Test
    void thePeriodBeforeTheFirstMonthIsTheLastMonthOfTheYearBefore() {
        // From FY2024 (32) and M_M01 (41) the expected filter points to fy 31 and period 42, the
        // previous year's last month.
        assertEquals("[fy = 31, period = 42]",
                QCfilterUtils.getFyAndPeriodFilter("1", "32", "41", "1").toList().toString());
    }

    @Test
    void aMonthNumberedAsTheFirstCommitDoesCoversThatMonth() {
        DynamicObject period = StandIn.row("bcm_periodmembertree", "id", 43L, "number", "M_M03", "model", 1L);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // For FY2024 and M_M03, true gives the first day of month 03 and false its last, the 31st,
        // since that month has 31 days.
        assertEquals("2024-03-01", day.format(EntityVersioningUtil.getFilterDay(true, model, "FY2024", period)));
        assertEquals("2024-03-31", day.format(EntityVersioningUtil.getFilterDay(false, model, "FY2024", period)));
    }
}
