/*
 * Checks REF's error messages and which report REF reads. setUp builds model M1 and a service for
 * org A, FY2024, M02, Actual, CNY; error() runs one expression and returns the message of the
 * Exception that evalExpress gives back as the value instead of throwing.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.StandIn;

class RefCalculateTest {

    private CalculateService service;

    @BeforeEach
    void setUp() {
        VDmCalculateTest.model();
        service = new CalculateService(new CalContext("M1", "A", "FY2024", "M02", "Actual", "CNY"));
    }

    private String error(String express) {
        ExpressStatus status = service.addCalculateExpress(express);
        service.batchCalculate();
        return ((Exception) service.evalExpress(status)).getMessage();
    }

    @Test
    void aReferenceNeedsAPositionAndACompiledReport() {
        // The first message is for an empty cell position, the second for LastPeriod with no
        // compiled report of T01, and the third for failing to get the data of period M09.
        assertEquals("单元格位置不能为空。", error("REF(\"\",\"\",\"\",\"\",\"\",\"T01\",\"\")"));
        assertEquals("T01:报表未编制。无法获取数据。", error("REF(\"B\",\"\",\"\",\"LastPeriod\",\"\",\"T01\",\"B3\")"));
        assertEquals("获取期间数据失败。", error("REF(\"B\",\"\",\"\",\"M09\",\"\",\"T01\",\"B3\")"));
    }

    /** A CSTE record of the same report, found first, does not hide the compiled report. */
    @Test
    void aReferenceReadsTheCompiledReportBesideACsteRecord() {
        DynamicObject model = MemoryStore.get("bcm_model", 1L);
        DynamicObject template = StandIn.row("bcm_templateentity", "id", 71L, "number", "T01", "model", model);
        String data = "{\"sheets\":[{\"name\":\"s\",\"cells\":[{\"r\":2,\"c\":1,\"v\":42}]}]}";
        // The type "2" record is stored before the type "1" report with the same data, so it is
        // found first, and REF must still return 42 from B3 of the compiled report.
        for (String reportType : new String[]{"2", "1"}) {
            StandIn.row("bcm_reportentity", "model", model, "entity", 12L, "scene", 19L, "fyear", 15L, "period", 17L,
                    "currency", 20L, "template", template, "reporttype", reportType, "data", data);
        }
        ExpressStatus status = service.addCalculateExpress("REF(\"B\",\"\",\"\",\"\",\"\",\"T01\",\"B3\")");
        service.batchCalculate();
        assertEquals(new BigDecimal("42"), service.evalExpress(status));
    }
}
