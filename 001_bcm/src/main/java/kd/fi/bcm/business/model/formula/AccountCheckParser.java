package kd.fi.bcm.business.model.formula;

import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Turns one side of an account check formula into the formula model it is calculated with.
 */
public class AccountCheckParser {

	/**
	 * A single account function (ACCT...) is analysed by its parameters (one account or an array
	 * of them); any other side is calculated part by part.
	 */
	public AbstractFormula parse(Expression side, Map<String, Object> params) {
		// Upper-casing with Locale.ENGLISH keeps the test independent of the default locale. Every
		// name starting with ACCT, ACCTCF included, takes this path.
		if (side instanceof FunctionExpr
				&& ((FunctionExpr) side).getFuncionName().toUpperCase(Locale.ENGLISH).startsWith("ACCT")) {
			return ParseFormula.analyFunctionType(side.toString(), params);
		}
		// Anything else (arithmetic, another function) gets the same parameters.
		return new FormulaModelArray(side.toString(), params);
	}
}
