/*
 * Tests the scheduled and merge check services end to end. setUp builds model M1 with a Group
 * entity over A (CNY) and B (USD), and a process tree where ERpt parents EIRpt and ERAdj. It adds
 * two templates that each hold one formula, merge control rows for A and B, and cells where A has
 * AR1001 100 against AP2001 90 while B has 50 against 50. Each test runs a service on a
 * CalculateService built from a CalContext. It then reads bcm_status through status and merge
 * control chkstatus through mergeChkStatus.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

class ChkCheckServiceTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 60L, "number", "Process", "model", model);
        DynamicObject group = member("bcm_entitymembertree", 11L, "Group", null, "CNY");
        member("bcm_entitymembertree", 12L, "A", group, "CNY");
        member("bcm_entitymembertree", 13L, "B", group, "USD");
        member("bcm_scenemembertree", 30L, "ACT", null, null);
        member("bcm_fymembertree", 31L, "FY2026", null, null);
        member("bcm_periodmembertree", 32L, "M12", null, null);
        member("bcm_currencymembertree", 41L, "CNY", null, null);
        member("bcm_currencymembertree", 42L, "USD", null, null);
        DynamicObject erpt = member("bcm_processmembertree", 50L, "ERpt", null, null);
        member("bcm_processmembertree", 51L, "EIRpt", erpt, null);
        member("bcm_processmembertree", 52L, "ERAdj", erpt, null);
        DynamicObject rpt = member("bcm_processmembertree", 53L, "Rpt", null, null);
        member("bcm_processmembertree", 54L, "IRpt", rpt, null);
        member("bcm_processmembertree", 55L, "RAdj", rpt, null);
        member("bcm_processmembertree", 56L, "CSTE", null, null);
        // T1 holds the formula AR1001 = AP2001 and T2 holds AR1001 >= 0. For A, 100 against 90
        // fails T1, while 100 >= 0 passes T2.
        DynamicObject t1 = StandIn.row("bcm_templateentity", "id", 70L, "number", "T1", "model", model);
        DynamicObject t2 = StandIn.row("bcm_templateentity", "id", 71L, "number", "T2", "model", model);
        formula(80L, "AR1001 = AP2001", t1);
        formula(81L, "AR1001 >= 0", t2);
        // This parameter is set to true for model 1, and the merge-control assertions below run
        // with it on.
        StandIn.row("epbs_paramsetting", "model", 1L, "number", "isChkStatusSyncUpdate", "value", "true");
        // Both orgs start with chkstatus "A", so any other value read later was written by the
        // check.
        StandIn.row("bcm_mergecontrolstatus", "model", 1L, "scenario", 30L, "year", 31L, "period", 32L, "orgnumber", "A",
                "currencynumber", "CNY", "mergestatus", "C", "calculatestatus", "C", "chkstatus", "A", "flowstatus", "B");
        StandIn.row("bcm_mergecontrolstatus", "model", 1L, "scenario", 30L, "year", 31L, "period", 32L, "orgnumber", "B",
                "currencynumber", "USD", "mergestatus", "C", "calculatestatus", "C", "chkstatus", "A", "flowstatus", "B");
        cell("A", "CNY", "EIRpt", "AR1001", 100);
        cell("A", "CNY", "EIRpt", "AP2001", 90);
        cell("B", "USD", "EIRpt", "AR1001", 50);
        cell("B", "USD", "EIRpt", "AP2001", 50);
    }

    /**
     * Name and longnumber both repeat the number, and storage type is "1". When a currency is
     * given, a new unsaved object holding only that number is attached.
     */
    private DynamicObject member(String entity, long id, String number, DynamicObject parent, String currency) {
        DynamicObject ccy = null;
        if (currency != null) {
            ccy = new DynamicObject("bcm_currencymembertree");
            ccy.set("number", currency);
        }
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", number, "storagetype", "1",
                "model", model, "parent", parent, "currency", ccy);
    }

    /**
     * The template is wrapped in a one-entry multitemplate collection under fbasedataid. The
     * scheme and member range collections stay empty.
     */
    private void formula(long id, String text, DynamicObject template) {
        DynamicObject tmp = new DynamicObject("bcm_chkformulasetting_multitemplate");
        tmp.set("fbasedataid", template);
        DynamicObjectCollection templates = new DynamicObjectCollection();
        templates.add(tmp);
        StandIn.row("bcm_chkformulasetting", "id", id, "number", "F" + id, "model", model, "status", "1", "formula", text,
                "multitemplate", templates, "mulcslscheme", new DynamicObjectCollection(), "memberrange", new DynamicObjectCollection());
    }

    /**
     * Account is the last dimension here, and scenario, year and period are fixed at ACT, FY2026
     * and M12.
     */
    private void cell(String entity, String currency, String process, String account, int value) {
        String[] dims = {"Entity", "Scenario", "Year", "Period", "Currency", "Process", "Account"};
        CellSet cells = new CellSet(dims, new String[]{"fmoney"});
        cells.set(new String[]{entity, "ACT", "FY2026", "M12", currency, process, account}, "fmoney", BigDecimal.valueOf(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    /**
     * Keys are "tmp|process". For example, "70|50" is template T1 under process ERpt, and "0|50"
     * is the row with tmp 0. A repeated key keeps the last row streamed.
     */
    private Map<String, Integer> status(long org) {
        Map<String, Integer> result = new HashMap<>();
        MemoryStore.rows("bcm_status").stream().filter(s -> s.getLong("org") == org)
                .forEach(s -> result.put(s.getLong("tmp") + "|" + s.getLong("process"), s.getInt("checkedstatus")));
        return result;
    }

    /**
     * get() throws if no merge control row exists for the org number.
     */
    private String mergeChkStatus(String org) {
        return MemoryStore.rows("bcm_mergecontrolstatus").stream().filter(r -> org.equals(r.getString("orgnumber")))
                .findFirst().get().getString("chkstatus");
    }

    @Test
    void aScheduledCheckFailsTheTemplateAndTheOrgOfAFormulaThatDoesNotHold() {
        // The currency is null and only EIRpt is listed. The org to check is passed as the orgIds
        // property.
        CalContext ctx = new CalContext("M1", "A", "FY2026", "M12", "ACT", null);
        ctx.setProcessList(Collections.singletonList("EIRpt"));
        ctx.setProperty("orgIds", Collections.singletonList(12L));

        assertEquals(CheckResultenum.FAIL, ChkCheckScheduleService.getInstance().check(new CalculateService(ctx)));

        // EIRpt was widened to the whole ERpt group; 100 <> 90 on EIRpt fails F1 (template T1)
        assertEquals(Arrays.asList("EIRpt", "ERAdj", "ERpt"), ctx.getProcessList().stream().sorted().collect(java.util.stream.Collectors.toList()));
        Map<String, Integer> status = status(12L);
        // T1 is 2 (failed), T2 is 1 (passed), and the tmp 0 row is 2, following the failure. The
        // merge chkstatus moves from "A" to "U".
        assertEquals(Integer.valueOf(2), status.get("70|50"));
        assertEquals(Integer.valueOf(1), status.get("71|50"));
        assertEquals(Integer.valueOf(2), status.get("0|50"));
        assertEquals("U", mergeChkStatus("A"));
    }

    @Test
    void aMergeCheckOfTheEntityCurrencyPassesAndMarksTheMergeStatus() {
        // B runs in its own currency, USD. 50 = 50 passes T1 and 50 >= 0 passes T2.
        CalContext ctx = new CalContext("M1", "B", "FY2026", "M12", "ACT", "USD");

        assertEquals(CheckResultenum.SUCCESS, ChkCheckMergeService.getInstance().check(new CalculateService(ctx)));

        // The tmp 0 row under ERpt becomes 1, and B's merge chkstatus moves from "A" to "C".
        assertEquals(Integer.valueOf(1), status(13L).get("0|50"));
        assertEquals("C", mergeChkStatus("B"));
    }

    @Test
    void aScheduledCheckRefusesANegativeMemberId() {
        CalContext ctx = new CalContext("M1", "A", "FY2026", "M12", "ACT", null);
        ctx.setProcessList(Collections.singletonList("EIRpt"));
        // The org is passed as a single orgId of -1, which the service refuses with KDBizException
        // before any check report row is written.
        ctx.setProperty("orgId", -1L);

        assertThrows(KDBizException.class, () -> ChkCheckScheduleService.getInstance().check(new CalculateService(ctx)));
        assertEquals(0, MemoryStore.rows("bcm_chkreport").size());
    }
}
