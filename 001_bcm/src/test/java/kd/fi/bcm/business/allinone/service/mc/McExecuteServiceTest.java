/*
 * Runs the merge calculation and conversion services on CslFixture cells. Calculation derives
 * current-period values from YTD and YTD from current period. Conversion converts into the parent
 * currency. Both set a calculation status per entity and currency, checked after each run.
 */
package kd.fi.bcm.business.allinone.service.mc;

import static kd.fi.bcm.business.allinone.dispatch.CslFixture.calcStatus;
import static kd.fi.bcm.business.allinone.dispatch.CslFixture.cell;
import static kd.fi.bcm.business.allinone.dispatch.CslFixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.dispatch.CslFixture;

class McExecuteServiceTest {

    @BeforeEach
    void setUp() {
        CslFixture.setUp();
    }

    @Test
    void calculationWorksTheCurrentPeriodBackFromYtdOrAccumulatesYtd() {
        cell("A", "M01", "CNY", "EIRpt", "YTD", "100");
        cell("A", "M02", "CNY", "EIRpt", "YTD", "250");
        cell("A", "M01", "CNY", "ERAdj", "YTD", "5");
        cell("A", "M02", "CNY", "ERAdj", "CurrPeriod", "3");
        new McCalculateExecuteService().executeService(CslFixture.ctx(12L, "A"));
        // The M02 current period is worked back from YTD: 250 − 100 = 150.
        assertEquals("150", value("A", "M02", "CNY", "EIRpt", "CurrPeriod"));
        // The M02 YTD is accumulated from the M01 YTD plus the M02 current period: 5 + 3 = 8.
        assertEquals("8", value("A", "M02", "CNY", "ERAdj", "YTD"));
        assertEquals("3", value("A", "M02", "CNY", "ERAdj", "CurrPeriod"));
        // A successful run leaves status "C" for A in CNY.
        assertEquals("C", calcStatus("A", "CNY"));
    }

    @Test
    void conversionConvertsIntoTheParentCurrencyAndFailsWithoutARate() {
        cell("B", "M01", "USD", "EIRpt", "YTD", "10");
        cell("B", "M02", "USD", "EIRpt", "YTD", "30");
        new McConvertExecuteService().executeService(CslFixture.ctx(13L, "B"));
        assertEquals("C", calcStatus("B", "USD"));
        // A USD YTD of 30 becomes 210 CNY under IRpt, so the fixture's rate works out as 7.
        assertEquals("210", value("B", "M02", "CNY", "IRpt", "YTD"));
        // The current period is (30 − 10) × 7 = 140.
        assertEquals("140", value("B", "M02", "CNY", "IRpt", "CurrPeriod"));
        assertEquals("C", calcStatus("B", "CNY"));

        // Deleting every exchange rate of model 1 leaves the conversion without a rate.
        DeleteServiceHelper.delete("bcm_exchagerate", new QFilter[]{new QFilter("model", "=", 1L)});
        new McConvertExecuteService().executeService(CslFixture.ctx(13L, "B"));
        // Without a rate, the target currency's status becomes "E".
        assertEquals("E", calcStatus("B", "CNY"));
    }
}
