/*
 * Holds the shared state of one formula during calculation: its parameter list, computed value or
 * captured exception, identifier, calculation level, messages and flags. The name, key and
 * fill-back come from subclasses. Call initParam before toString, toBizRuleFormulaString or
 * formatParam, because all three walk the parameter list. Once a non-null exception is set,
 * getValue returns it in place of the value, so a result and a failure share one read path.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class Formula implements IFormula, IFormatParam {

    /**
     * 值
     */
    private Object   value;
    /**
     * 参数项集合
     */
    private ParamList params;
    /**
     * 公式异常
     */
    private Exception exception;
    /**
     * 运算上下文
     */
    protected ICalContext ctx;
    /**
     * 公式Id
     */
    private String uuid;
    /**
     * 计算层级
     */
    private int calcLevel = 0;
    /**
     * 异常信息
     */
    private String exceptionMsg;
    /**
     * 日志
     */
    private String logMsg;
    /**
     * 公式参数中浮动维度的index，默认-1
     */
    private int floatParamIndex = -1;
    /**
     * 日志详情
     */
    private String tipLogMsg;

    /**
     * 期间出现在公式中
     */
    private boolean periodInFormula = false;

    @Override
    public void initParam(ParamList params) {
        this.params = params;
    }

    /**
     * 获取返回结果，存在异常时返回异常
     */
    @Override
    public <T> T getValue() {
        // The exception wins over any stored value. The cast to T is unchecked, so a type mismatch
        // only fails where the caller assigns the result.
        Object exObj = this.hasException() ? this.exception : this.value;
        return (T) exObj;
    }

    /**
     * 获取参数列表
     *
     * @return 参数列表
     */
    @Override
    public ParamList getParamList() {
        return this.params;
    }

    /**
     * 设置计算值
     */
    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * 是否存在计算异常
     */
    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    /**
     * Only a non-null exception counts as a failure; passing null clears it, and getValue returns
     * the stored value again.
     */
    @Override
    public void setException(Exception e) {
        this.exception = e;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getUUID() {
        return this.uuid;
    }

    /**
     * The default of -1 means no float-dimension parameter index has been set.
     */
    @Override
    public int getFloatParamIndex() {
        return this.floatParamIndex;
    }

    @Override
    public void setFloatParamIndex(int floatParamIndex) {
        this.floatParamIndex = floatParamIndex;
    }

    @Override
    public String getTipLogMsg() {
        return tipLogMsg;
    }

    @Override
    public void setTipLogMsg(String tipLogMsg) {
        this.tipLogMsg = tipLogMsg;
    }

    /**
     * 拼接公式字符串
     *
     * @return 公式表达式字符串
     */
    @Override
    public String toString() {
        // Numbers and Booleans are written bare and all other parameters are wrapped in double
        // quotes. For example, 100, true and A give NAME(100,true,"A"). PackKey parses this text
        // to find dimensions, so the format matters beyond display.
        List<String> list = this.params.stream().map(p -> {
            if (p.getParam() instanceof Number || p.getParam() instanceof Boolean)
                return p.toString();
            else
                return "\"" + p + "\"";
        }).collect(Collectors.toList());
        return this.getName() + "(" + String.join(",", list) + ")";
    }

    /**
     * 规则公式，返回公式字符串
     */
    public String toBizRuleFormulaString(String formulaName) {
        // Uses the same rendering as toString but with the caller's name, e.g. X with parameters 1
        // and B gives X(1,"B").
        List<String> list = this.params.stream().map(p -> {
            if (p.getParam() instanceof Number || p.getParam() instanceof Boolean)
                return p.toString();
            else
                return "\"" + p + "\"";
        }).collect(Collectors.toList());
        return formulaName + "(" + String.join(",", list) + ")";
    }

    @Override
    public void setCalcLevel(int level) {
        this.calcLevel = level;
    }

    @Override
    public int getCalcLevel() {
        return this.calcLevel;
    }

    @Override
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    @Override
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    @Override
    public String getLogMsg() {
        return logMsg;
    }

    @Override
    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }

    @Override
    public List<Object> formatParam() {
        // Builds a new list with one entry per parameter, in order. A null parameter becomes an
        // empty string, so positions stay aligned with the parameter list.
        List<Object> params = new ArrayList<>();
        this.getParamList().forEach(pitem -> {
            Object p = pitem.getParam();
            if (p instanceof StringExpr) {
                params.add(((StringExpr) p).getValue());
            } else if (p != null) {
                params.add(p.toString());
            } else {
                params.add("");
            }
        });
        return params;
    }

    /**
     * Returns false for every index here; a subclass may override it per parameter position.
     */
    public boolean iSParamCanAccExp(int i) {
        return false;
    }

    @Override
    public boolean isPeriodInFormula() {
        return periodInFormula;
    }

    @Override
    public void setPeriodInFormula(boolean periodInFormula) {
        this.periodInFormula = periodInFormula;
    }
}
