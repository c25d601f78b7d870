/*
 * Evaluates a formula string that may combine sub-formulas with a binary operator, recursing on
 * each operand. A binary expression is split into left and right text, and each side runs as a new
 * FormulaModelArray with the same params. The two numeric results are joined back into a literal
 * expression that CalculateService computes. A function call is handed to the model that
 * CreateFormulaFactory returns, with ABS applied afterwards, and any other text must be a number
 * literal. Failures are stored with setMsg rather than thrown, so callers check getMsg before
 * reading getResult.
 */
package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang3.StringUtils;

public class FormulaModelArray extends AbstractFormula {

	public FormulaModelArray(String formulaStr, Map<String, Object> inParams) {
		super(formulaStr);
		setParams(inParams);
	}

	@Override
	public void excute(Long modelId) {
		try {
			Expression exp = ExcelFormulaPaserHelper.parse(formulaStr);
			if (exp instanceof BinaryOperationExpr) {
				Expression leftExp = ((BinaryOperationExpr) exp).getLeft();
				Expression rightExp = ((BinaryOperationExpr) exp).getRight();
				String operation = ((BinaryOperationExpr) exp).getOperation();
				String left = leftExp.toString();
				String right = rightExp.toString();

				// Operands are rebuilt from the parsed expression's text and run left first; a
				// message from either side is copied up and stops evaluation before the
				// arithmetic.
				FormulaModelArray leftFormulaModelArray = new FormulaModelArray(left, params);
				// Passing this instance's message down means the child's check after excute finds
				// it and returns early.
				if (StringUtils.isNotEmpty(getMsg())) {
					leftFormulaModelArray.setMsg(getMsg());
				}
				leftFormulaModelArray.excute(modelId);
				if (StringUtils.isNotEmpty(leftFormulaModelArray.getMsg())) {
					setMsg(leftFormulaModelArray.getMsg());
					return;
				}
				FormulaModelArray rightFormulaModelArray = new FormulaModelArray(right, params);
				if (StringUtils.isNotEmpty(getMsg())) {
					rightFormulaModelArray.setMsg(getMsg());
				}
				rightFormulaModelArray.excute(modelId);
				if (StringUtils.isNotEmpty(rightFormulaModelArray.getMsg())) {
					setMsg(rightFormulaModelArray.getMsg());
					return;
				}

				// Both results null gives a null result, and a single null counts as 0, e.g. left
				// 5 and right null with "+" gives "(5.0)+(0.0)" = 5.0.
				if (leftFormulaModelArray.getResult() == null && rightFormulaModelArray.getResult() == null) {
					setResult(null);
					return;
				}

				double l = leftFormulaModelArray.getResult() == null ? 0d
						: leftFormulaModelArray.getResult().doubleValue();
				double r = rightFormulaModelArray.getResult() == null ? 0d
						: rightFormulaModelArray.getResult().doubleValue();

				ICalContext ctx = new CalContext("", "", "", "", "", "");
				// Parentheses keep negative values intact, e.g. 3.0 minus -2.0 becomes
				// "(3.0)-(-2.0)" rather than "3.0--2.0".
				String finalExp = "(" + l + ")" + operation + "(" + r + ")";
				CalculateService service = new CalculateService(ctx);
				service.singleCalculate(finalExp);
				setResult((Double) service.singleCalculate(finalExp));

			} else if (exp instanceof FunctionExpr) {
				// The whole formula string, not just the arguments, goes to the factory model.
				FormulaModel formulaModel = CreateFormulaFactory.getFormulaWithParam(formulaStr, params);
				formulaModel.excute(modelId);

				if (StringUtils.isNotEmpty(formulaModel.getMsg())) {
					setMsg(formulaModel.getMsg());
				} else {
					// ABS is applied here and only to a non-null result; other function names pass
					// the result through unchanged.
					if (((FunctionExpr) exp).getFuncionName().equalsIgnoreCase("abs") && formulaModel.getResult() != null) {
						setResult(Math.abs(formulaModel.getResult().doubleValue()));
					} else {
						setResult(formulaModel.getResult());
					}
				}

			} else {
				// Neither operator nor function: the text must be a number, e.g. "12.5" yields
				// 12.5, while non-numeric text throws into the catch below.
				setResult(new Double(formulaStr));
			}
		} catch (Exception e) {
			// Any exception, whether from parsing, a sub-model or the Double cast of the
			// calculation result, becomes a localized error message.
			setMsg(ResManager.loadKDString("公式计算出错。", "FormulaModelArray_0", "fi-bcm-business", new Object[0]));
		}
	}

}
