/*
 * Carries one child formula recorded by PFormulaLogInfo, together with the expression it was
 * evaluated as and the resulting value. The fields are filled through chained setters and rendered
 * either as JSON or as text.
 */
package kd.fi.bcm.business.invest.model;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;

public class PChildFormulaLogInfo {
    // 原子公式
    String formula;
    // 原子公式评估过程, 返回值
    String evalExpress;
    Object val;

    public PChildFormulaLogInfo() {
    }

    public PChildFormulaLogInfo setFormula(String formula) {
        this.formula = formula;
        return this;
    }

    public PChildFormulaLogInfo setVal(Object val) {
        this.val = val;
        return this;
    }
    public PChildFormulaLogInfo setEvalExpress(String evalExpress) {
        this.evalExpress = evalExpress;
        return this;
    }

    public String getEvalExpress() {
        return this.evalExpress;
    }

    public String getFormula() {
        return formula;
    }

    public Object getVal() {
        return val;
    }

    public JSONObject toJsonObject() {
        // The LinkedHashMap keeps the formula entry ahead of the result entry when serialised.
        JSONObject js = new JSONObject(new LinkedHashMap(3));
        js.put("", this.formula);
        // Joins the evaluated expression and its value with "=", for example "a+b=3". A null value
        // renders as "null".
        js.put(" ", this.evalExpress + "=" + this.val);
        return js;
    }

    @Override
    public String toString() {
        // Produces three segments, each prefixed with "=", separated by a literal backslash
        // followed by a newline.
        return "="
                + formula
                + "\\\n"
                + "=" + evalExpress
                + "\\\n"
                + "=" + val
                ;
    }
}
