/*
 * Tests how InvestFormulaParseHelper rewrites share-ratio functions for one calculation line
 * (holder A, invested B) under merge org 9. parseFormula builds an expression, and walkExpress
 * replaces each call with a number while leaving the rest of the formula as text.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

class InvestFormulaParseHelperTest {

    private InvestFormulaContext ctx;
    private InvCalcLine line;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject a = StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "model", 1L);
        DynamicObject b = StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "model", 1L);
        // The static relation A over B has confirmscale 0.6, which GETINVPER and ESP read.
        StandIn.row("bcm_invrelation", "id", 1L, "model", 1L, "scenario", 51L, "year", 31L, "period", 42L, "orgunit", 9L,
                "isdelete", "0", "shareholder", a, "investeecompany", b, "confirmscale", new BigDecimal("0.6"));
        // The dynamic ratio of the same pair under merge 9 is 0.55, which GETINVACT and DESP read.
        StandIn.row("bcm_dynamicstockratio", "id", 2L, "model", 1L, "scenario", 51L, "year", 31L, "period", 42L, "merge", 9L,
                "shareholder", a, "investeecompany", b, "confirmsharescale", new BigDecimal("0.55"));
        ctx = new InvestFormulaContext(1L, 51L, 31L, 42L);
        ctx.setMergeOrgId(9L);
        line = new InvCalcLine();
        line.setHolder("A");
        line.setInvest("B");
    }

    private String walk(String formula) {
        return InvestFormulaParseHelper.walkExpress(ctx, InvestFormulaParseHelper.parseFormula(formula), line).toString();
    }

    @Test
    void shareRatioCallsBecomeTheRelationsRatio() {
        // The multiplication is not evaluated: the walk returns the formula text with the call
        // replaced, so 0.6*2 stays as it is.
        assertEquals("0.6*2", walk("GETINVPER()*2"));
        assertEquals("0.6", walk("ESP()"));
        assertEquals("0.55", walk("GETINVACT()"));
        assertEquals("0.55", walk("DESP()"));
        // a pair without a relation under the merge org counts 0
        assertEquals("0", walk("GETINVPER(\"B\",\"A\")"));
    }
}
