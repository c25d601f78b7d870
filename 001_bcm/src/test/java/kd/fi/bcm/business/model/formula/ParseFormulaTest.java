/*
 * Tests ParseFormula with an AccountCheckParser. A comparison formula evaluates to 1.0 when it
 * holds and 0.0 when it does not. ACCT reads a ledger balance from the gl_balance rows it selects,
 * and text that fails to parse comes back as an AcctCFFormulaModel that keeps the text and a parse
 * error message.
 */
package kd.fi.bcm.business.model.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.common.StandIn;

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
        // 100-30 is 70, which is below 80, so the result is 0.0.
        assertEquals(0.0, excute("100-30>=80").getResult());
    }

    @Test
    void anAccountSideIsTheLedgerBalanceItsParametersSelect() {
        StandIn.reset();
        // The only balance row: org C01, account 6601, year 2025, period 9, CNY, endlocal 33.
        StandIn.row("gl_balance", "org", "C01", "year", "2025", "period", "9", "account", "6601", "currency", "CNY",
                "endlocal", new BigDecimal("33"));
        // The empty ACCT arguments still select the row above, giving 33. Since 33>30 the result
        // is 1.0, while 33>33 is false and gives 0.0.
        AbstractFormula judge = excute("ACCT(\"C01\",\"\",\"6601\",\"\",\"2025\",\"9\",\"\")>30");
        assertNull(judge.getMsg());
        assertEquals(1.0, judge.getResult());
        assertEquals(0.0, excute("ACCT(\"C01\",\"\",\"6601\",\"\",\"2025\",\"9\",\"\")>33").getResult());
    }

    @Test
    void aFormulaThatDoesNotParseComesBackAsAnAcctcfModelWithTheMessage() {
        // The unbalanced opening parenthesis makes parsing fail, so no excute call is needed to
        // get the message.
        AbstractFormula broken = ParseFormula.parse("(100+20=120", new HashMap<>(), new AccountCheckParser());
        assertInstanceOf(AcctCFFormulaModel.class, broken);
        assertEquals("(100+20=120", broken.getFormulaStr());
        assertEquals("公式解析错误。", broken.getMsg());
    }
}
