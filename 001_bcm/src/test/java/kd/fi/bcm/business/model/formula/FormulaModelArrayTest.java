/*
 * Tests FormulaModelArray on formulas with an empty parameter map, run with 1L. Plain arithmetic
 * is evaluated, unary minus included, so (1+2)*-3 gives -9.0.
 */
package kd.fi.bcm.business.model.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class FormulaModelArrayTest {

    private FormulaModelArray excute(String formula) {
        FormulaModelArray model = new FormulaModelArray(formula, new HashMap<>());
        model.excute(1L);
        return model;
    }

    @Test
    void arithmeticIsCalculatedPartByPart() {
        FormulaModelArray model = excute("(1+2)*-3");
        assertNull(model.getMsg());
        assertEquals(-9.0, model.getResult());
    }

    @Test
    void aFunctionWithoutAModelFailsTheWholeFormula() {
        // V("1001")+1 cannot be evaluated without a model, so the whole formula gets the
        // calculation error message and a null result rather than a partial sum.
        FormulaModelArray model = excute("V(\"1001\")+1");
        assertEquals("公式计算出错。", model.getMsg());
        assertNull(model.getResult());
    }
}
