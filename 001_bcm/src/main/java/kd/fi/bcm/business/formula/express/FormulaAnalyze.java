package kd.fi.bcm.business.formula.express;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.formula.expr.StringExpr;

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
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "number",
                new QFilter[]{new QFilter("accounttype", "=", "1")});
        return new StringExpr(bookType == null ? "" : bookType.getString("number"));
    }

    /**
     * A year or period member as the ledger numbers it: its digits without leading zeros, e.g.
     * FY2024 -> 2024, M03 -> 3.
     */
    public static StringExpr setFYOrPeriodDefaultValue(String number) {
        String digits = number.replaceAll("\\D", "").replaceFirst("^0+(?=\\d)", "");
        return new StringExpr(digits);
    }
}
