/*
 * Checks that OperationLogUtil writes rows into bos_operationlog from a model id, a description
 * and either an entity number or a form view. It also checks that, with data tracing switched on,
 * a row is added to epbs_olaptracelog as well. setUp clears StandIn, adds model 1 with shownumber
 * SM1 and sets the request client to "api", so each test starts from the same rows.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.StandIn;

class OperationLogUtilTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "SM1");
        RequestContext.get().setClient("api");
    }

    @Test
    void logsAreWrittenWithModelAndClient() {
        // The single write puts the model's shownumber before the description ("SM1 reset done").
        // Per the asserts, it records client type web and app cm even though the request client is
        // "api".
        OperationLogUtil.writeOperationLog("Reset", "reset done", 1L, "bcm_reportlistentity");
        // Model id 0 has no row here. The batch writes one log per description, so this call adds
        // two rows and the empty list below adds none, three rows in all.
        OperationLogUtil.batchWriteOperationLog("Export", Arrays.asList("a", "b"), 0L, "bcm_report", false);
        OperationLogUtil.batchWriteOperationLog("Export", Collections.emptyList(), 1L, "bcm_report", false);

        List<DynamicObject> logs = MemoryStore.rows("bos_operationlog");
        assertEquals(3, logs.size());
        assertEquals("SM1 reset done", logs.get(0).getString("opdescription"));
        assertEquals("web", logs.get(0).getString("clienttype"));
        assertEquals("EPM客户端", logs.get(0).getString("clientname"));
        assertEquals("cm", logs.get(0).getString("bizappid"));
        assertEquals("b", logs.get(2).getString("opdescription"));
        // The last row is the batch's "b", with no shownumber prefix; batch rows carry client name
        // OpenAPI and the given entity number as bizobjid.
        assertEquals("OpenAPI", logs.get(2).getString("clientname"));
        assertEquals("bcm_report", logs.get(2).getString("bizobjid"));
    }

    @Test
    void viewGivesAppAndEntityAndTracingAddsATraceRow() {
        // Saves IS_OPEN_DATATRACE as "true" under id 0, so the view-based write below also
        // produces a trace row.
        ParamSettingServiceHelper.save(0L, "IS_OPEN_DATATRACE", old -> "true");
        FormView view = new FormView("bcm_reportlist");
        view.getFormShowParameter().setAppId("bcm");

        OperationLogUtil.batchWriteOperationLog(view, "Reset", Collections.singletonList("done"), 1L);

        DynamicObject log = MemoryStore.rows("bos_operationlog").get(0);
        assertEquals("bcm", log.getString("bizappid"));
        assertEquals("bcm_reportlist", log.getString("bizobjid"));
        // Only the end of the trace description is asserted; its prefix is left open.
        assertTrue(MemoryStore.rows("epbs_olaptracelog").get(0).getString("opdescription").endsWith("done"));
    }
}
