/*
 * Checks CalculateService on ROUND, a REF to a compiled report cell, and the ledger functions ACCT
 * and ACCTCF. Each value comes from adding an expression, running batchCalculate over every
 * pending expression, and then reading the result back through its ExpressStatus; calculate()
 * makes those three calls in that order. The first two tests build model M1 with
 * VDmCalculateTest.model(), and the ledger test builds its own rows.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.StandIn;

class CalculateServiceTest {

    private static Object calculate(CalculateService service, String express) {
        ExpressStatus status = service.addCalculateExpress(express);
        service.batchCalculate();
        return service.evalExpress(status);
    }

    /** ROUND is calculated after the calls its argument uses, whatever kind came first. */
    @Test
    void roundRoundsItsArgumentAfterTheOtherCalls() {
        VDmCalculateTest.model();
        CalculateService service = new CalculateService(new CalContext("M1", "A", "FY2024", "M02", "Actual", "CNY"));
        // This expression is added before calculate() runs, so the single batchCalculate inside it
        // evaluates both expressions; 2.345 rounds to 2.35.
        ExpressStatus first = service.addCalculateExpress("ROUND(2.345,2)");
        assertEquals(new BigDecimal("333.33"), calculate(service, "ROUND(V_DM(\"M1\",\"A.Sales\")/3,2)"));
        assertEquals(new BigDecimal("2.35"), service.evalExpress(first));
    }

    /** REF reads the cell of the report compiled for the org, the other members the context's. */
    @Test
    void aReferenceReadsTheCellOfTheCompiledReport() {
        VDmCalculateTest.model();
        DynamicObject template = StandIn.row("bcm_templateentity", "id", 71L, "number", "T01", "model", MemoryStore.get("bcm_model", 1L));
        // Cell B3 is row index 2 and column index 1 counting from zero, which holds 42, so the REF
        // in the expression below reads 42 and *2 gives 84.
        StandIn.row("bcm_reportentity", "id", 81L, "model", MemoryStore.get("bcm_model", 1L), "entity", 12L, "scene", 19L,
                "fyear", 15L, "period", 17L, "currency", 20L, "template", template, "reporttype", "1",
                "data", "{\"sheets\":[{\"name\":\"s\",\"cells\":[{\"r\":2,\"c\":1,\"v\":42}]}]}");
        CalculateService service = new CalculateService(new CalContext("M1", "A", "FY2024", "M02", "Actual", "CNY"));
        assertEquals(new BigDecimal("84"), calculate(service, "REF(\"B\",\"\",\"\",\"\",\"\",\"T01\",\"B3\")*2"));
    }

    /** ACCT sums the ledger balances of the account and its auxiliary member, ACCTCF the item's cash flow. */
    @Test
    void ledgerFormulasReadTheLedgerOfTheContextsOrgAndPeriod() {
        // The reset drops every earlier row, since this test uses no model and only the ledger
        // rows below.
        StandIn.reset();
        // ACCT for account 6601 with dept D1 in period 9 (from M_M09) picks only the 33 row; D2's
        // 7 and period 8's 100 are left out. ACCTCF adds CF01's 5 for period 202509, so the total
        // is 38.
        balance("9", "D1", 33);
        balance("9", "D2", 7);
        balance("8", "D1", 100);
        StandIn.row("gl_cashflow", "org", "C01", "period", "202509", "cfitem", "CF01", "amount", 5);
        CalculateService service = new CalculateService(new CalContext("M5", "C01", "FY2025", "M_M09", "Actual", "CNY"));
        assertEquals(new BigDecimal("38"),
                calculate(service, "ACCT(\"\",\"\",\"6601|dept|D1\",\"\",\"\",\"\",\"\")+ACCTCF(\"\",\"\",\"CF01\",\"\",\"\",\"0\",\"\")"));
    }

    private static void balance(String period, String dept, int amount) {
        // The auxiliary group holds a dept member whose number is matched against the "dept|D1"
        // part of the ACCT argument.
        DynamicObject assgrp = new DynamicObject("assgrp");
        DynamicObject member = new DynamicObject("dept");
        member.set("number", dept);
        assgrp.set("dept", member);
        StandIn.row("gl_balance", "org", "C01", "year", "2025", "period", period, "account", "6601", "endlocal", amount, "assgrp", assgrp);
    }
}
