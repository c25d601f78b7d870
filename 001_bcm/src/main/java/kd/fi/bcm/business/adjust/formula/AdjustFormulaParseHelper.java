/*
 * Routes adjustment formulas to per-function handlers held in a static registry keyed by handler
 * name. Two paths use the registry. walkExpress rewrites a parsed expression tree for a calc line,
 * and walkBeforeCalExpress adjusts a formula's parameter list just before calculation.
 * getCurEntryDimMemStr resolves the current line's member number for a dimension. It reads
 * BcmThreadCache, so its lookups and cached results are bound to the calling thread.
 */
package kd.fi.bcm.business.adjust.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.fi.bcm.business.adjust.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctCfFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.DefaultFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.IFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 *  调整公式处理工具类 一部分处理方法依赖 BcmThreadCache。在使用的时候请注意
 */
public class AdjustFormulaParseHelper {

    //当前上下文标识字符串
    public static final String SIGN_CURSTR = "$Cur";

    /**
     * Filled once in the static block and only read afterwards; names with no entry fall back to
     * defaultFormulaHandler.
     */
    private static final Map<String, IFormulaHandler<AdjustOperationContext, CalcLine>> registerFormulaHandler = new HashMap<>(6);
    private static final DefaultFormulaHandler defaultFormulaHandler = new DefaultFormulaHandler();

    static {
        // 注册调整公式处理函数
        registerFormulaHandler(new VFormulaHandler());
        registerFormulaHandler(new AcctCfFormulaHandler());
        registerFormulaHandler(new AcctFormulaHandler());
        registerFormulaHandler(new RefFormulaHandler());
        //处理 GetJLEntry的$Cur
        registerFormulaHandler(new GetJLFormulaHandler());
    }

    //注册处理
    private static void registerFormulaHandler(AbstractFormulaHandler formulaHandler){
        // The key is the handler's getName(); a second handler with the same name would replace
        // the first in the HashMap.
        registerFormulaHandler.put(formulaHandler.getName(), formulaHandler);
    }

    /**
     * Period, Year and Scenario come from the context ids, and Process comes from the line's
     * template. Entity comes from the line's org id and returns the parent-son number rather than
     * the plain number. Every other dimension is read from the line itself.
     */
    public static String getCurEntryDimMemStr(ICalContext _ctx, CalcLine line, String dimNum) {
        String modelNum = MemberReader.findModelNumberById(_ctx.getModelId());
        switch (dimNum) {
            case "Period":
                return BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getPeriodId()).getNumber();
            case "Year":
                return BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getYearId()).getNumber();
            case "Scenario":
                return BcmThreadCache.findNodeById(modelNum, dimNum, _ctx.getScenarioId()).getNumber();
            case "Process":
                return line.getTmp().getProcess();
            case "Entity":
                return BcmThreadCache.findNodeById(modelNum, dimNum, line.getOrgId()).getParent_SonNumber();
            // Cached per thread under the template number, the row and the dimension number, so
            // repeated lookups for the same line and dimension skip the row scan and the
            // common-dimension scan.
            default:
                //这里考虑一下缓存 同一个 分录/单据头 关于这个维度不用变。
                return  (String) BcmThreadCache.get("getCurEntryDimMemStr", line.getTmp().getNumber(), line.getRow(), dimNum, () -> {
                    // A member set on the entry row takes precedence over the template's common
                    // dimensions.
                    Long memId = (Long) line.getEntry().getRowData().get(dimNum);
                    if (memId == null) {
                        // Falls back to the first common dimension entry whose dimension number
                        // matches ignoring case; if that entry has no member, memId stays null.
                        Optional<CommDimensionEntry> first = line.getTmp().getCommDimensionEntries().stream().filter(comm -> dimNum.equalsIgnoreCase(
                                comm.getDimension().getNumber())).findFirst();
                        if (first.isPresent() && first.get().getMember() != null) {
                            memId = first.get().getMember().getId();
                        }
                    }
                    return BcmThreadCache.findNodeById(modelNum, dimNum, LongUtil.toLong(memId)).getNumber();
                });
        }
    }

    public static SchemeContext getSctx(Long modelId) {
        return SchemeContext.getInstance(modelId);
    }

    /**
     * 调用前的公式分析
     * @param _ctx              上下文
     * @param f                 当前公式
     */
    public static void walkBeforeCalExpress(ICalContext _ctx, IFormula f) {
        // The name is uppercased with the English locale before lookup. Unregistered names go to
        // the default handler, whose base dealBeforeCalFormula still removes the leading line tag
        // even though its own hook does nothing.
        registerFormulaHandler.getOrDefault(f.getName().toUpperCase(Locale.ENGLISH), defaultFormulaHandler).dealBeforeCalFormula(_ctx, f);
    }

    /**
     * Trims before removing the quotes: ' "abc" ' becomes abc, but '" a "' becomes ' a ' with the
     * inner spaces kept. A null param gives an empty string.
     */
    public static String handelParam(Object param) {
        return param == null ? "" : param.toString().trim().replace("\"", "");
    }



    /**
     * Expression 递归
     * 带参数，回调
     */
    public static Expression walkExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        return walkExpress(expr, exr -> {
            if (exr instanceof ReferenceExpr) {
                // Every cell reference goes to the handler registered as "Ref".
                exr = registerFormulaHandler.get("Ref")
                        .dealFormula(ctx, exr, line);
            } else if (exr instanceof FunctionExpr) {
                String funcName = ((FunctionExpr) exr).getFuncionName();
                // This lookup uses the function name as returned, without uppercasing, unlike
                // walkBeforeCalExpress.
                IFormulaHandler<AdjustOperationContext, CalcLine> handler = registerFormulaHandler.get(funcName);
                if (handler == null) {
                    // The default handler walks the parameters itself after tagging, so they are
                    // not walked here.
                    exr = defaultFormulaHandler.dealFormula(ctx, exr, line);
                } else {
                    //先处理它子节点
                    List<Object> params = ((FunctionExpr) exr).getParameters();
                    // Parameters are rewritten in place before the parent handler runs. When the
                    // parent's dealFormula then adds the line tag at index 0, the children already
                    // carry their own tags.
                    for (int i = 0; i < params.size(); i++) {
                        Object childExpr = params.get(i);
                        if (childExpr instanceof Expression) {
                            params.set(i, walkExpress(ctx, (Expression) childExpr, line));
                        }
                    }
                    exr = handler.dealFormula(ctx, exr, line);
                }
            }
            return exr;
        });
    }

    /**
     * Expression 递归
     */
    @SDKMark
    public static Expression walkExpress(Expression expr, Function<Expression, Expression> fDeal) {
        // Operator nodes are only traversed, and their operands are replaced by whatever the walk
        // returns. For A1+SUM(B1), A1 and the SUM call each reach fDeal, and the results become
        // the new left and right.
        if (expr instanceof BinaryOperationExpr) {
            ((BinaryOperationExpr) expr).setLeft(walkExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
            ((BinaryOperationExpr) expr).setRight(walkExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
        } else if (expr instanceof UnaryOperationExpr) {
            ((UnaryOperationExpr) expr).setOperand(walkExpress(((UnaryOperationExpr) expr).getOperand(), fDeal));
        } else {
            // Any node that is not an operator reaches the callback, including function calls,
            // which recurse only if the callback walks their parameters.
            expr = fDeal.apply(expr);
        }
        return expr;
    }


}
