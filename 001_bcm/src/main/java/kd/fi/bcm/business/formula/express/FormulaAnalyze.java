package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * Defaults of the parameters of the general-ledger formulas (ACCT, ACCTCF).
 */
public class FormulaAnalyze {

    private FormulaAnalyze() {
    }

    /**
     * The book type a formula without one reads: the main book type (account type "1"), empty
     * when there is none.
     */
    public static StringExpr setBookTypeDefaultValue() {
        // With no book type of account type "1", the result is an empty string.
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "number",
                new QFilter[]{new QFilter("accounttype", "=", "1")});
        return new StringExpr(bookType == null ? "" : bookType.getString("number"));
    }

    /**
     * A year or period member as the ledger numbers it: its digits without leading zeros, e.g.
     * FY2024 -> 2024, M03 -> 3.
     */
    public static StringExpr setFYOrPeriodDefaultValue(String number) {
        // The lookahead keeps the last zero: M10 -> 10, M00 -> 0; a number without digits gives an
        // empty string.
        String digits = number.replaceAll("\\D", "").replaceFirst("^0+(?=\\d)", "");
        return new StringExpr(digits);
    }

    /**
     * The function calls of a formula, outer calls before the calls in their arguments, left to
     * right.
     */
    public static List<FunctionExpr> analyticFun(String formula) {
        List<FunctionExpr> exprs = new ArrayList<>(4);
        collectFun(ExcelFormulaPaserHelper.parse(formula), exprs);
        return exprs;
    }

    private static void collectFun(Object expr, List<FunctionExpr> exprs) {
        // Any other node is a leaf, so a call inside it is not collected.
        if (expr instanceof FunctionExpr) {
            exprs.add((FunctionExpr) expr);
            for (Object param : ((FunctionExpr) expr).getParameters()) {
                collectFun(param, exprs);
            }
        } else if (expr instanceof BinaryOperationExpr) {
            collectFun(((BinaryOperationExpr) expr).getLeft(), exprs);
            collectFun(((BinaryOperationExpr) expr).getRight(), exprs);
        } else if (expr instanceof UnaryOperationExpr) {
            collectFun(((UnaryOperationExpr) expr).getOperand(), exprs);
        }
    }

    /**
     * The formula with the empty parameters of its ledger calls (ACCT..., ICT...) filled: the
     * organization (parameter 0) with org, and the year and period (parameters 4 and 5, empty or
     * "0") with year and period. A formula without such an empty parameter is given back as it is.
     */
    public static String fillAcctTypeParam(String formula, String org, String year, String period) {
        Expression root = ExcelFormulaPaserHelper.parse(formula);
        List<FunctionExpr> exprs = new ArrayList<>(4);
        collectFun(root, exprs);
        boolean changed = false;
        for (FunctionExpr expr : exprs) {
            // Locale.ENGLISH keeps the lower-casing independent of the default locale; the prefix
            // test catches ACCTCF and every ICT name too.
            String name = expr.getFuncionName().toLowerCase(Locale.ENGLISH);
            if (!name.startsWith("acct") && !name.startsWith("ict")) {
                continue;
            }
            List<Object> params = expr.getParameters();
            // |= rather than ||, so every parameter is tried even after one is filled.
            changed |= fillParam(params, 0, org, false);
            changed |= fillParam(params, 4, year, true);
            changed |= fillParam(params, 5, period, true);
        }
        if (!changed) {
            return formula;
        }
        String filled = root.toString();
        // The '=' is added back only when the trimmed original began with one.
        return formula.trim().startsWith("=") ? "=" + filled : filled;
    }

    private static boolean fillParam(List<Object> params, int index, String value, boolean zeroIsEmpty) {
        // Too few parameters or a null value leaves the parameter as it is.
        if (params.size() <= index || value == null) {
            return false;
        }
        // Quotes are stripped, so "" and a blank count as empty; "0" counts as empty only for year
        // and period, not for the org.
        String text = params.get(index) == null ? "" : params.get(index).toString().replace("\"", "").trim();
        if (text.isEmpty() || zeroIsEmpty && "0".equals(text)) {
            params.set(index, new StringExpr(value));
            return true;
        }
        return false;
    }
}
