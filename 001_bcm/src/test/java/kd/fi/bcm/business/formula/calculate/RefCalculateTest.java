package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;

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
        assertEquals("单元格位置不能为空。", error("REF(\"\",\"\",\"\",\"\",\"\",\"T01\",\"\")"));
        assertEquals("T01:报表未编制。无法获取数据。", error("REF(\"B\",\"\",\"\",\"LastPeriod\",\"\",\"T01\",\"B3\")"));
        assertEquals("获取期间数据失败。", error("REF(\"B\",\"\",\"\",\"M09\",\"\",\"T01\",\"B3\")"));
    }
}
