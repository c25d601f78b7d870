package kd.fi.bcm.business.formula.express;

import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * An expression added for calculation: its text, the text with each function call replaced by
 * '@uuid@' and the formulas of those calls, or the exception that parsing gave.
 */
public class ExpressStatus {

    private final String formula;
    /**
     * parseExpr and formulas stay null until set; nothing here ties them to formula or to the
     * exception.
     */
    private String parseExpr;
    private List<IFormula> formulas;
    private Exception exception;

    public ExpressStatus(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    public void setParseExpr(String parseExpr) {
        this.parseExpr = parseExpr;
    }

    public List<IFormula> getFormulas() {
        return formulas;
    }

    public void setFormulas(List<IFormula> formulas) {
        this.formulas = formulas;
    }

    /**
     * Only a non-null exception counts; the parse results may be null either way.
     */
    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
