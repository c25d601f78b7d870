package kd.fi.bcm.business.model;

import java.util.Map;

/**
 * A formula of the account formula models: its text, the parameters it is calculated with, and
 * after excute its result or the message of why it has none.
 */
public abstract class AbstractFormula {

    protected String formulaStr;

    /**
     * Held by reference. An account check hands the same map to each of its sides.
     */
    protected Map<String, Object> params;

    /**
     * A non-empty message marks failure. An account model that already has one skips calculation.
     */
    private String msg;

    /**
     * Null until a calculation succeeds. An account check reads null as 0.
     */
    private Double result;

    /**
     * The target dimensions of the formula's floating fields, in the order of its dimension items.
     */
    private String[] rowcols;

    /**
     * The member of each of those dimensions; "@" where the float row fills it in.
     */
    private String[] rowcolMemNum;

    protected AbstractFormula() {
    }

    /**
     * The text may be null here and be set later through the setter, as the factory does for
     * ACCTCF.
     */
    protected AbstractFormula(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    /**
     * Calculates the formula in the model; a failure is left in the message.
     */
    public abstract void excute(Long modelId);

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Double getResult() {
        return result;
    }

    public void setResult(Double result) {
        this.result = result;
    }

    public String[] getRowcols() {
        return rowcols;
    }

    public void setRowcols(String[] rowcols) {
        this.rowcols = rowcols;
    }

    public String[] getRowcolMemNum() {
        return rowcolMemNum;
    }

    public void setRowcolMemNum(String[] rowcolMemNum) {
        this.rowcolMemNum = rowcolMemNum;
    }
}
