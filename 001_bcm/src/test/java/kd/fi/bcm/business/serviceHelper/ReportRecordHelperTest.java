/*
 * Tests ReportRecordHelper's report reset and duplicate clean-up against rows in MemoryStore.
 * setUp registers model 1, template 71 (T1, versionnumber 2, not saved by dimension), entity A as
 * id 11, and four reports 501..504 of template 71 holding data "cells". listRow adds a report-list
 * row pointing at one report, and repeatRow adds a report row with key fields and a modify time.
 * The batch delReportRecord takes list-row ids and returns an OperationResult, the single-id form
 * returns a summary string, and clearRepeatRoport returns a count.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.StandIn;

class ReportRecordHelperTest {

    private DynamicObject template;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1");
        template = StandIn.row("bcm_templateentity", "id", 71L, "number", "T1", "name", "Balance",
                "versionnumber", new BigDecimal("2"), "issavebydim", false);
        org = StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "name", "A Co");
        for (long id = 501; id <= 504; id++) {
            StandIn.row("bcm_reportentity", "id", id, "template", 71L, "data", "cells", "spreadjson", "{}");
        }
    }

    @Test
    void resetDeletesWeavingReportsAndRefusesTheOthers() {
        // Template 72 is saved by dimension, which sets how report 502 is reset.
        DynamicObject savedByDim = StandIn.row("bcm_templateentity", "id", 72L, "number", "T2", "name", "Cash",
                "issavebydim", true);
        // List rows: 601 to 501 in status B, 602 to 502 in C on template 72, 603 to 503 in D, and
        // 604 to 504 in B but in period 32.
        listRow(601, 501, "B", template, 31);
        listRow(602, 502, "C", savedByDim, 31);
        listRow(603, 503, "D", template, 31);
        listRow(604, 504, "B", template, 32);
        // This executing row matches template 71, entity 11 and period 32, which among the list
        // rows fits only 604, and 604 is refused.
        StandIn.row("bcm_reportexecuting", "template", 71L, "model", 1L, "entity", 11L, "scene", 2L, "fyear", 21L, "period", 32L);
        // The task-report row for 501 starts in status B and is expected in status A after the
        // reset.
        StandIn.row("bcm_mytaskreport", "report", 501L, "reportstatus", "B");

        OperationResult result = ReportRecordHelper.delReportRecord(new Object[]{601L, 602L, 603L, 604L},
                new FormView("bcm_reportlist"));

        // Success ids are report ids, not list-row ids. 501 is deleted, 502 is kept with its data
        // cleared because template 72 is saved by dimension, and 503 (status D) is left as it was.
        assertEquals(Arrays.asList(501L, 502L), result.getSuccessPkIds());
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals(4, result.getBillCount());
        assertNull(MemoryStore.get("bcm_reportentity", 501L));
        assertNull(MemoryStore.get("bcm_reportentity", 502L).get("data"));
        assertEquals("cells", MemoryStore.get("bcm_reportentity", 503L).get("data"));
        assertEquals("A", MemoryStore.rows("bcm_mytaskreport").get(0).getString("reportstatus"));
        // One operation-log row per submitted bill, the two refused ones included.
        assertEquals(4, MemoryStore.rows("bos_operationlog").size());
    }

    @Test
    void closedPeriodRefusesResetWhenOnlyOpenPeriodsAreAllowed() {
        // Stores CM012 as {"params":true} for model 1; with the period-status row below marking
        // period 31 false, the reset of 601 is refused.
        ParamSettingServiceHelper.save(1L, "CM012", old -> "{\"params\":true}");
        listRow(601, 501, "B", template, 31);
        StandIn.row("bcm_orgperiodstatus", "model", 1L, "scenario", 2L, "year", 21L, "period", 31L,
                "entity", org, "datastatus", false);

        OperationResult result = ReportRecordHelper.delReportRecord(new Object[]{601L}, new FormView("bcm_reportlist"));

        assertTrue(result.getSuccessPkIds().isEmpty());
        List<String> messages = result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
        // The refusal shows only in the first error message's text, and report 501 stays stored.
        assertTrue(messages.get(0).contains("期间已关闭或未开启"));
        assertNotNull(MemoryStore.get("bcm_reportentity", 501L));
    }

    @Test
    void singleReportIsKeptOnceSubmitted() {
        // Only report 502 has a list row, in status D, so resetting 501 succeeds and resetting 502
        // is refused; each summary string counts a single bill.
        StandIn.row("bcm_reportlistentity", "report", 502L, "reportstatus", "D");
        assertEquals("共1张单据，成功1张，失败0张", ReportRecordHelper.delReportRecord(501L));
        assertEquals("共1张单据，成功0张，失败1张", ReportRecordHelper.delReportRecord(502L));
        assertNull(MemoryStore.get("bcm_reportentity", 501L));
        assertNotNull(MemoryStore.get("bcm_reportentity", 502L));
    }

    @Test
    void clearRepeatKeepsTheNewestReportOfEachKey() {
        // The store is cleared so only the three repeat rows take part.
        MemoryStore.clear();
        repeatRow(501, 31, "2026-01-02");
        repeatRow(502, 31, "2026-01-01");
        repeatRow(503, 32, "2026-01-01");

        // 501 and 502 share every key field except the modify time, so the older 502 is removed
        // and the count is 1; 503 differs in period and stays.
        assertEquals(1, ReportRecordHelper.clearRepeatRoport(new Object[]{71L}));
        assertEquals(Arrays.asList(501L, 503L), MemoryStore.rows("bcm_reportentity").stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList()));
    }

    private void listRow(long id, long report, String status, DynamicObject tpl, long period) {
        StandIn.row("bcm_reportlistentity", "id", id, "report", report, "reportstatus", status, "template", tpl,
                "model", 1L, "fyear", 21L, "period", period, "scene", 2L, "entity", org);
    }

    private static void repeatRow(long id, long period, String modifytime) {
        StandIn.row("bcm_reportentity", "id", id, "template", 71L, "fyear", 21L, "period", period, "currency", 41L,
                "entity", 11L, "scene", 2L, "modifytime", modifytime);
    }
}
