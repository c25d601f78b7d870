package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.OperationType;

import org.apache.commons.lang3.StringUtils;

/**
 * An account check formula: two sides compared (=, <>, >, >=, <, <=), each side calculated with
 * the model the check parser gives it. The result is 1 when the check holds and 0 when it does
 * not; a side without a value counts as 0. A formula without a comparison has its value as result.
 */
public class AcctJudgeFormula extends AbstractFormula {

	private final Expression expression;

	private final AccountCheckParser checkParser;

	public AcctJudgeFormula(String formulaStr, Expression expression, Map<String, Object> inParams,
			AccountCheckParser checkParser) {
		super(formulaStr);
		setParams(inParams);
		this.expression = expression;
		this.checkParser = checkParser;
	}

	@Override
	public void excute(Long modelId) {
		try {
			// Operation types up to LE are the comparisons. Any other binary operation, or a plain
			// expression, is calculated whole.
			if (!(expression instanceof BinaryOperationExpr)
					|| ((BinaryOperationExpr) expression).getOperationType() > OperationType.LE) {
				AbstractFormula whole = excuteSide(expression, modelId);
				// Null means the message is already set.
				if (whole != null) {
					setResult(whole.getResult());
				}
				return;
			}
			BinaryOperationExpr judge = (BinaryOperationExpr) expression;
			AbstractFormula left = excuteSide(judge.getLeft(), modelId);
			// A failing left side stops before the right side is calculated, so its message is the
			// one kept.
			if (left == null) {
				return;
			}
			AbstractFormula right = excuteSide(judge.getRight(), modelId);
			if (right == null) {
				return;
			}
			// E.g. left without a value against right 0 with "=": 0 == 0, result 1.
			double l = left.getResult() == null ? 0d : left.getResult().doubleValue();
			double r = right.getResult() == null ? 0d : right.getResult().doubleValue();
			setResult(compare(judge.getOperationType(), l, r) ? 1d : 0d);
		} catch (Exception e) {
			setMsg(ResManager.loadKDString("公式计算出错。", "AcctJudgeFormula_0", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * The calculated side, or null when it failed (its message is then this formula's).
	 */
	private AbstractFormula excuteSide(Expression side, Long modelId) {
		// Each side is parsed with this formula's parameters.
		AbstractFormula formula = checkParser.parse(side, params);
		formula.excute(modelId);
		if (StringUtils.isNotEmpty(formula.getMsg())) {
			setMsg(formula.getMsg());
			return null;
		}
		return formula;
	}

	private static boolean compare(int operationType, double l, double r) {
		// Only comparison types reach here, so the default covers LE.
		switch (operationType) {
			case OperationType.EQ:
				// Exact double equality: 0.1 + 0.2 against 0.3 is not equal.
				return l == r;
			case OperationType.NE:
				return l != r;
			case OperationType.GT:
				return l > r;
			case OperationType.GE:
				return l >= r;
			case OperationType.LT:
				return l < r;
			default:
				return l <= r;
		}
	}
}
