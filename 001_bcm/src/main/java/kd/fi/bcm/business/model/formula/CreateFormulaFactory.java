package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.common.enums.AcctTypeEnum;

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

    /**
     * An empty model of an account formula type (the index of an AcctTypeEnum), which the caller
     * gives its formula text; ACCTCF is the one type with a model.
     */
    public static FormulaModel getFormulaByType(int type) {
        if (type == AcctTypeEnum.ACCTCF.index) {
            return new AcctCFFormulaModel();
        }
        throw new KDBizException(String.format("Formula type %s has no model.", type));
    }
}
