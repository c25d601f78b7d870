package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.FormulaModel;

/**
 * Makes the formula model of a function call by the function's name.
 */
public class CreateFormulaFactory {

    /**
     * The model of the call, given the parameters it is calculated with; ABS is the function
     * model. A function without a model here cannot be calculated.
     */
    public static FormulaModel getFormulaWithParam(String formulaStr, Map<String, Object> params) {
        int bracket = formulaStr.indexOf('(');
        String name = bracket < 0 ? formulaStr.trim() : formulaStr.substring(0, bracket).trim();
        if (FunctionFormulaModel.ABS.equalsIgnoreCase(name)) {
            return new FunctionFormulaModel(formulaStr, params);
        }
        throw new KDBizException(String.format("Formula %s cannot be calculated.", formulaStr));
    }
}
