/*
 * Chooses which formula model evaluates a formula string. parse wraps a successfully parsed
 * expression in AcctJudgeFormula. On any exception it returns an ACCTCF-type model from
 * CreateFormulaFactory that carries the formula and a parse-error message. analyFunctionType picks
 * FormulaModelArray or the factory's model from the number of comma-separated pieces and from
 * where brackets and quotes appear.
 */
package kd.fi.bcm.business.model.formula;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.common.enums.AcctTypeEnum;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

public class ParseFormula {

	public static AbstractFormula parse(String formulaStr, Map<String, Object> inParams,
			AccountCheckParser checkParser) {
		FormulaModel formula;

		try {
			formulaStr.toUpperCase(Locale.ENGLISH);
			Expression e = ExcelFormulaPaserHelper.parse(formulaStr);
			return new AcctJudgeFormula(formulaStr, e, inParams, checkParser);
		} catch (Exception e1) {
			formula = CreateFormulaFactory.getFormulaByType(AcctTypeEnum.ACCTCF.index);
			formula.setFormulaStr(formulaStr);
			formula.setMsg(ResManager.loadKDString("公式解析错误。", "ParseFormula_1", "fi-bcm-business", new Object[0]));
			return formula;
		}
	}

	public static AbstractFormula analyFunctionType(String formulaStr, Map<String, Object> inParams) {
		String[] params = formulaStr.split(",");
		// 参数中带有数组形式的取值时按数组公式计算
		if (params.length == 8 && params[2].contains("[") && params[3].contains("]")) {
			return new FormulaModelArray(formulaStr, inParams);
		}
		String lastaccount = params[params.length - 5];
		// Outside the seven-piece case, quotes in both the third piece and the fifth-from-last
		// piece also select the array model; anything else goes to the factory.
		if (params.length != 7 && params[2].contains("\"")) {
			if (lastaccount.contains("\"")) {
				return new FormulaModelArray(formulaStr, inParams);
			}
		}

		return CreateFormulaFactory.getFormulaWithParam(formulaStr, inParams);
	}

}
