/*
 * Runs CslService2Dispatcher over the CslFixture tree with Sales cells loaded for A in CNY and for
 * B in USD, at YTD for M01 and M02. It checks the derived current-period values, the converted
 * cells and each org's calculate status. It also checks that a failed child stops its parent.
 */
package kd.fi.bcm.business.allinone.dispatch;

import static kd.fi.bcm.business.allinone.dispatch.CslFixture.calcStatus;
import static kd.fi.bcm.business.allinone.dispatch.CslFixture.cell;
import static kd.fi.bcm.business.allinone.dispatch.CslFixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.StandIn;

class CslService2DispatcherTest {

    @BeforeEach
    void setUp() {
        CslFixture.setUp();
        // YTD goes 100 then 250 for A and 10 then 30 for B, so the current-period amounts for M02
        // are 150 and 20.
        cell("A", "M01", "CNY", "EIRpt", "YTD", "100");
        cell("A", "M02", "CNY", "EIRpt", "YTD", "250");
        cell("B", "M01", "USD", "EIRpt", "YTD", "10");
        cell("B", "M02", "USD", "EIRpt", "YTD", "30");
    }

    @Test
    void theWholeTreeConsolidatesTheChildrenThenTheParent() {
        ExecuteContext ctx = CslFixture.ctx(11L, "Group");
        ctx.setMergeAll(true);
        // B's YTD of 30 USD at rate 7 gives 210 CNY and its period 20 gives 140; C is the status
        // written for each calculated org.
        new CslService2Dispatcher().dispatchService(ctx);
        assertEquals("150", value("A", "M02", "CNY", "EIRpt", "CurrPeriod"));
        assertEquals("20", value("B", "M02", "USD", "EIRpt", "CurrPeriod"));
        assertEquals("210", value("B", "M02", "CNY", "IRpt", "YTD"));
        assertEquals("140", value("B", "M02", "CNY", "IRpt", "CurrPeriod"));
        assertEquals("C", calcStatus("A", "CNY"));
        assertEquals("C", calcStatus("B", "USD"));
        assertEquals("C", calcStatus("Group", "CNY"));
    }

    @Test
    void aFailedChildStopsItsParent() {
        // B has no rate into CNY: its conversion fails, so Group's own step must not run
        DeleteServiceHelper.delete("bcm_exchagerate", new QFilter[]{new QFilter("model", "=", 1L)});
        // Progress row 900 starts with an empty failedlog, which collects the failure text.
        DynamicObject progress = StandIn.row("bcm_mergeprogressentity", "id", 900L, "fstatus", "1", "failedlog", "");
        ExecuteContext ctx = CslFixture.ctx(11L, "Group");
        ctx.setProgressId(900L);
        new CslService2Dispatcher().dispatchService(ctx);
        assertNull(calcStatus("Group", "CNY"));
        DynamicObject stored = MemoryStore.get("bcm_mergeprogressentity", progress.getPkValue());
        assertTrue(stored.getString("failedlog").contains("no closing rate from USD to CNY"), stored.getString("failedlog"));
        // A's own YTD cell keeps the value loaded in setUp.
        assertEquals("250", value("A", "M02", "CNY", "EIRpt", "YTD"));
    }
}
