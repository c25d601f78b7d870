/*
 * Checks that ABS on one side of a check formula takes the absolute value: ABS(20-50) is 30, so
 * "=30" holds and the result is 1.0 with no message.
 */
package kd.fi.bcm.business.model.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.model.AbstractFormula;

class CreateFormulaFactoryTest {

    @Test
    void anAbsSideIsTheAbsoluteValueOfItsInnerExpression() {
        AbstractFormula judge = ParseFormula.parse("ABS(20-50)=30", new HashMap<>(), new AccountCheckParser());
        judge.excute(1L);
        assertNull(judge.getMsg());
        assertEquals(1.0, judge.getResult());
    }
}
