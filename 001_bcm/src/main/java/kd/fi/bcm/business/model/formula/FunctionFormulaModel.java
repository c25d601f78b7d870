/*
 * Evaluates a formula whose top level is a function call, a binary expression or a plain number.
 * For a function call it takes the text between the first "(" and the last ")" and evaluates that
 * inner formula. An "acct"-prefixed binary inner formula is split into operands run as
 * FormulaModelArray instances, and any other inner formula goes to the model CreateFormulaFactory
 * returns. An outer ABS is applied to any non-null result. Every failure is recorded with setMsg,
 * so callers check the message before trusting getResult.
 */
package kd.fi.bcm.business.model.formula;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang3.StringUtils;

public class FunctionFormulaModel extends FormulaModel {

	public final static String ABS = "ABS";



	public FunctionFormulaModel(String formulaStr, Map<String, Object> inParams) {
		super(formulaStr);
		setParams(inParams);
	}

	public FunctionFormulaModel(String formulaStr) {
		super(formulaStr);
	}

	@Override
	public void excute(Long modelId) {

		try {
			Expression exp = ExcelFormulaPaserHelper.parse(formulaStr);
			if (exp instanceof BinaryOperationExpr) {
                // calculateExpression returns true only when an operand produced a message, so
                // evaluation stops with that message set.
                if (calculateExpression(modelId, (BinaryOperationExpr) exp)) {
                    return;
                }
			} else if (exp instanceof FunctionExpr) {
				// e.g. "ABS(acct(a)-acct(b))" gives startIndex 3, and the last ")" ends the slice,
				// so inlineFormula is "acct(a)-acct(b)"; lastIndexOf keeps the inner formula's own
				// parentheses.
				int startIndex = formulaStr.indexOf('(');
				int endIndex = formulaStr.lastIndexOf(')');
				String inlineFormula = formulaStr.substring(startIndex + 1, endIndex);

				// Inner text starting with "acct" in any case is parsed again to detect a binary
				// combination of account calls; any other inner text goes straight to the factory.
				if (inlineFormula.toLowerCase(Locale.ENGLISH).startsWith("acct")) {
					Expression fexp = ExcelFormulaPaserHelper.parse(inlineFormula);
					if (fexp instanceof BinaryOperationExpr) {
                        if (calculateExpression(modelId, (BinaryOperationExpr) fexp)) {
                            return;
                        }
                        // Runs after calculateExpression has set the result; a null result, from
                        // both operands being null, stays null.
                        if (((FunctionExpr) exp).getFuncionName().equalsIgnoreCase("abs") && getResult() != null) {
                            setResult(Math.abs(getResult().doubleValue()));
                        }
					} else {
						FormulaModel formulaModel = CreateFormulaFactory.getFormulaWithParam(inlineFormula, params);
						formulaModel.excute(modelId);
						if (StringUtils.isNotEmpty(formulaModel.getMsg())) {
							setMsg(formulaModel.getMsg());
						} else {
							// The name checked is the outer call's, so only a wrapping ABS
							// triggers Math.abs.
							if (((FunctionExpr) exp).getFuncionName().equalsIgnoreCase("abs") && formulaModel.getResult() != null) {
								setResult(Math.abs(formulaModel.getResult().doubleValue()));
							} else {
								setResult(formulaModel.getResult());
							}
						}
					}
				} else {
					FormulaModel formulaModel = CreateFormulaFactory.getFormulaWithParam(inlineFormula, params);
					formulaModel.excute(modelId);
					if (StringUtils.isNotEmpty(formulaModel.getMsg())) {
						setMsg(formulaModel.getMsg());
					} else {
						if (((FunctionExpr) exp).getFuncionName().equalsIgnoreCase("abs") && formulaModel.getResult() != null) {
							setResult(Math.abs(formulaModel.getResult().doubleValue()));
						} else {
							setResult(formulaModel.getResult());
						}
					}
				}
			} else {
				// Neither operator nor function: the text must parse as a double, e.g. "100" gives
				// 100.0.
				setResult(new Double(formulaStr));
			}
		} catch (Exception e) {
			setMsg(ResManager.loadKDString("公式计算出错。", "FunctionFormulaModel_0", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Runs the two operand texts as FormulaModelArray instances with this model's params, left
	 * before right, and stores the combined value with setResult. Returns true when an operand
	 * reported a message, which is copied here, and false after a result is set. Both results null
	 * give a null result, and a single null counts as 0, e.g. 4.0 and null with "*" gives
	 * "(4.0)*(0.0)" = 0.0.
	 */
	private boolean calculateExpression(Long modelId, BinaryOperationExpr exp) throws ScriptException {
		Expression leftExp = exp.getLeft();
		Expression rightExp = exp.getRight();
		String operation = exp.getOperation();
		String left = leftExp.toString();
		String right = rightExp.toString();

		FormulaModelArray leftFormulaModelArray = new FormulaModelArray(left, params);
		leftFormulaModelArray.excute(modelId);
		if (StringUtils.isNotEmpty(leftFormulaModelArray.getMsg())) {
			setMsg(leftFormulaModelArray.getMsg());
            return true;
        }
		FormulaModelArray rightFormulaModelArray = new FormulaModelArray(right, params);
		rightFormulaModelArray.excute(modelId);
		if (StringUtils.isNotEmpty(rightFormulaModelArray.getMsg())) {
			setMsg(rightFormulaModelArray.getMsg());
            return true;
        }

		if (leftFormulaModelArray.getResult() == null && rightFormulaModelArray.getResult() == null) {
			setResult(null);
		} else {
			double l = leftFormulaModelArray.getResult() == null ? 0d : leftFormulaModelArray.getResult().doubleValue();
			double r = rightFormulaModelArray.getResult() == null ? 0d
					: rightFormulaModelArray.getResult().doubleValue();

			// Parenthesised literals keep negative operands valid for CalculateService, whose
			// return value is cast to Double.
			String finalExp = "(" + l + ")" + operation + "(" + r + ")";
			ICalContext ctx = new CalContext("", "", "", "", "", "");
			CalculateService service = new CalculateService(ctx);

			setResult((Double) service.singleCalculate(finalExp));
		}
        return false;
	}

	@Override
	public List<Map<String, Object>> query() {
		return null;
	}

	@Override
	public void getAccountItem(long accounttable, long orgid) {

	}


	@Override
	public void parseAssvalStr(String formulaStr2, String subjectStr, boolean checkAccoutExists) {

	}

	@Override
	public String unParse() {
		return null;
	}
}
