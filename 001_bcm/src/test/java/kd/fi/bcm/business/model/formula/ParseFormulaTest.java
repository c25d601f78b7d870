package kd.fi.bcm.business.model.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.model.AbstractFormula;

class ParseFormulaTest {

    private AbstractFormula excute(String formula) {
        AbstractFormula judge = ParseFormula.parse(formula, new HashMap<>(), new AccountCheckParser());
        judge.excute(1L);
        return judge;
    }

    @Test
    void aCheckIsOneWhenItHoldsAndZeroWhenNot() {
        AbstractFormula holds = excute("(100+20)*2=240");
        assertNull(holds.getMsg());
        assertEquals(1.0, holds.getResult());
        assertEquals(0.0, excute("100-30>=80").getResult());
    }

    @Test
    void anAccountSideWithoutAModelFailsTheCheck() {
        AbstractFormula judge = excute("ACCT(\"M1\",\"1001\",\"FY2024\",\"M01\",\"CNY\",\"0\",\"0\")>0");
        assertEquals("公式计算出错。", judge.getMsg());
        assertNull(judge.getResult());
    }

    @Test
    void aFormulaThatDoesNotParseComesBackAsAnAcctcfModelWithTheMessage() {
        AbstractFormula broken = ParseFormula.parse("(100+20=120", new HashMap<>(), new AccountCheckParser());
        assertInstanceOf(AcctCFFormulaModel.class, broken);
        assertEquals("(100+20=120", broken.getFormulaStr());
        assertEquals("公式解析错误。", broken.getMsg());
    }
}
