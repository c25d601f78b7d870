/*
 * Contract for adjustment formula handlers with two phases. dealFormula rewrites a parsed
 * expression for one line at parse time, and dealBeforeCalFormula adjusts a formula's parameters
 * before calculation. getName supplies the key under which a handler is registered. The default
 * helpers hand formula parsing and parameter cleanup to InvestFormulaParseHelper.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;

public interface IFormulaHandler<T extends AbstractContext, R>{

    /**
     * 处理浮动的公式
     */
    default Expression dealFloatFormula(T ctx, Expression expr, R line){
        // Returns null unless overridden; none of the handlers here override it.
        return null;
    }

    /**
     * 处理当前所在行的公式
     */
    Expression dealFormula(T ctx, Expression expr, R line);

    /**
     * 公式的预结果判断
     * @param _ctx              上下文
     * @param f                 当前公式
     */
    void dealBeforeCalFormula(ICalContext _ctx, IFormula f);

    /**
     * 本处理方法适用的公式名
     */
    String getName();

    //周围的工具方法
    /**
     * 解析公式字符串 委托
     */
    default Expression parseFormula(String formula){
        // Parsing is delegated, so an area handler's joined text is parsed the same way as other
        // formulas going through InvestFormulaParseHelper.
        return InvestFormulaParseHelper.parseFormula(formula);
    }

    default boolean isBlank(Object param){
        // Blankness is judged on the text after handelParam, the same text that Acct's "0"
        // comparisons use.
        return StringUtils.isBlank(handelParam(param));
    }

    default String handelParam(Object param){
        return InvestFormulaParseHelper.handelParam(param);
    }

}
