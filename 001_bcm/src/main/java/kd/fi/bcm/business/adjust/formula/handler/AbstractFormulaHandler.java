/*
 * Base for adjustment formula handlers, covering two phases that must run in order. At parse time,
 * dealFormula inserts the owning calc line's string id as a StringExpr at parameter 0 of each
 * function expression. Before calculation, dealBeforeCalFormula removes that first parameter,
 * looks up the line in the context's "calcPool" property and passes the formula and line to the
 * subclass hook. If the tag were not there, the removal would drop a real first argument instead.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class AbstractFormulaHandler implements IFormulaHandler<AdjustOperationContext, CalcLine>{

    /**
     * One logger shared by every subclass.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);

    /**
     * The base version only tags the expression and returns it unchanged; handlers with other
     * meanings override this. The tag StringExpr comes from ThreadCache keyed by the line id, so
     * within one thread all functions on the same line share one instance.
     */
    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        //给所有的公式带上自己分录的行号
        signCalcLineIndex(expr, line);
        //向下传递 如果是其他语意的方法就重写这个覆盖
        return expr;
    }

    /**
     * 中转一下，先找到当前行再交给里面的处理
     */
    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f) {
        //找到当前正在处理的行  不然没法动行级别的变量值
        CalcLine line = searchCalcLine(_ctx, f);
        // line is null when the context has no calcPool or the formula has no parameters; the
        // subclass hooks receive that null as is.
        dealBeforeCalFormula(_ctx, f, line);
    }

    // 实际干活的地方
    abstract void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line);

    //给formulaHandler 用的 Expression 递归方法
    protected Expression walkExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        // Goes back through the registry, so nested references and functions get their own
        // handlers.
        return AdjustFormulaParseHelper.walkExpress(ctx, expr, line);
    }

    //在FunctionExpr上绑定CalcLineId的标识，用StringExpr类型存第一个参数
    protected void signCalcLineIndex(Expression expr, CalcLine line) {
        //所有解析后是方法的表达式都带上 行号
        if (expr instanceof FunctionExpr) {
            ((FunctionExpr) expr).getParameters().add(0, ThreadCache.get(line.getLineStringId(), () -> new StringExpr(line.getLineStringId())));
        }
    }

    //找到当前正在处理的行（取出并移除第一个参数中的行标识）
    protected CalcLine searchCalcLine (ICalContext _ctx, IFormula f){
        CalcLinePool calcPool = (CalcLinePool) _ctx.getProperty("calcPool");
        // Both conditions must hold before anything is removed; otherwise the parameter list is
        // left intact.
        if (calcPool != null && !CollectionUtil.isEmpty(f.getParamList())) {
            // remove(0) consumes the line tag, so the parameter positions the subclasses see count
            // from the user's first argument.
            return calcPool.searchById(handelParam(f.getParamList().remove(0).getParam()));
        }
        return null;
    }

    @Override
    public abstract String getName();

}
