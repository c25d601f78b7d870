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
     * The model of an expression, given the parameters it is calculated with: an ACCT or ACCTCF
     * call the account model (its value from the ledger), an ABS call or an expression that is no
     * call (arithmetic, a number) the function model. Another function cannot be calculated.
     */
    public static FormulaModel getFormulaWithParam(String formulaStr, Map<String, Object> params) {
        // The name is the text before the first "(", or the whole trimmed text without one. E.g.
        // "ACCT(...)" gives "ACCT" and "1+2" gives "1+2".
        int bracket = formulaStr.indexOf('(');
        String name = bracket < 0 ? formulaStr.trim() : formulaStr.substring(0, bracket).trim();
        FormulaModel model;
        if (AcctTypeEnum.ACCT.name.equalsIgnoreCase(name)) {
            model = new AcctFormulaModel(formulaStr);
        } else if (AcctTypeEnum.ACCTCF.name.equalsIgnoreCase(name)) {
            // ACCTCF gets an empty model, so the text must be set on it here.
            model = getFormulaByType(AcctTypeEnum.ACCTCF.index);
            model.setFormulaStr(formulaStr);
        } else if (FunctionFormulaModel.ABS.equalsIgnoreCase(name) || !name.matches("[A-Za-z_]\\w*")) {
            model = new FunctionFormulaModel(formulaStr);
        } else {
            // Every other identifier, including unknown functions, is refused.
            throw new KDBizException(String.format("Formula %s cannot be calculated.", formulaStr));
        }
        // Every model gets the parameters, whichever branch made it.
        model.setParams(params);
        return model;
    }

    /**
     * An empty model of an account formula type (the index of an AcctTypeEnum), which the caller
     * gives its formula text; ACCTCF is the one type asked for so.
     */
    public static FormulaModel getFormulaByType(int type) {
        // ACCTCF is the only type with a model; any other index throws.
        if (type == AcctTypeEnum.ACCTCF.index) {
            return new AcctCFFormulaModel();
        }
        throw new KDBizException(String.format("Formula type %s has no model.", type));
    }
}
