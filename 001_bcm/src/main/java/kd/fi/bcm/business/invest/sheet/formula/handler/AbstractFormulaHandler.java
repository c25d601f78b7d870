/*
 * Base for investment-sheet formula handlers: subclasses supply dealFormula, while the float hook
 * returns the expression unchanged and the pre-calculation hook does nothing. engineExpr is the
 * shared evaluator: it walks an expression through InvestFormulaParseHelper with the line's
 * force-walk flag on, then computes the walked text with a FelCalculateEngine kept per thread. The
 * deprecated walkSpecialExpress turns placeholder tokens into holder or investee numbers or
 * currencies. It uses queryHolderNode to find organisations under the context's merge node and
 * flags the line as relative or as having a parse error. The engine and node lookups are cached in
 * ThreadCache, so they are reused within one thread.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;
import java.util.Locale;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.formula.handler.IFormulaHandler;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class AbstractFormulaHandler implements IFormulaHandler<InvestFormulaContext, InvCalcLine> {
    /**
     * 分析日志信息--{@link WatchLogger}
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);
    /**
     * Placeholder tokens that walkSpecialExpress matches after upper-casing; EC and PC resolve to
     * the currency of the organisation or of its parent, and COMMONORGEC to the currency of the
     * common parent of holder and investee.
     */
    public static final String HOLDERORG = "$HOLDERORG";
    public static final String INVESTORG = "$INVESTORG";
    public static final String INVESTORGEC = "$INVESTORGEC";
    public static final String INVESTORGPC = "$INVESTORGPC";
    public static final String HOLDERORGEC = "$HOLDERORGEC";
    public static final String HOLDERORGPC = "$HOLDERORGPC";
    public static final String COMMONORGEC = "$COMMONORGEC";

    protected AbstractFormulaHandler() {
    }

    /**
     * 浮点公式的特殊处理,默认原样返回表达式
     */
    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return expr;
    }

    /**
     * 公式计算的特殊业务逻辑处理
     */
    @Override
    public abstract Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line);

    /**
     * 公式计算之前的预处理特殊业务逻辑处理,默认不做处理
     */
    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula formula) {

    }

    /**
     * A string literal's value is returned as is; otherwise the walked expression's text is
     * evaluated and the engine's result is returned. If the engine returns a Throwable, the text
     * of a second walk is returned instead; if it throws, the walked Expression itself is
     * returned; both cases are logged.
     */
    protected Object engineExpr(InvestFormulaContext ctx, InvCalcLine line, Expression expr) {
        if (expr instanceof StringExpr) {
            return ((StringExpr) expr).getValue();
        }
        // The force-walk flag is on only while this evaluation runs and is cleared before
        // returning.
        line.setForceWalkPass(true);
        Object val = walkExpress(ctx, expr, line);
        try {
            // Built on first use and reused by later calls on the same thread.
            FelCalculateEngine engine = ThreadCache.get("engineExpr", () ->
                    FelCalculateEngine.engine(Value::new));
            val = engine.calculate(val.toString());
            if (val instanceof Throwable) {
                LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]) + val);
                //兜底的合法逻辑,再走一次
                val = walkExpress(ctx, expr, line).toString();
            }
        } catch (Throwable t) {
            LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]), t);
        }
        line.setForceWalkPass(false);
        return val;
    }

    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, false);
    }

    protected Expression walkFloatExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, true);
    }

    /**
     * Both branches hand the same context and line to InvestFormulaParseHelper; only the helper
     * method differs.
     */
    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        if (isFloatWalk) {
            return InvestFormulaParseHelper.walkFloatExpress(ctx, expr, line);
        } else {
            return InvestFormulaParseHelper.walkExpress(ctx, expr, line);
        }
    }

    @Deprecated
    protected String walkSpecialExpress(InvestFormulaContext ctx, String specialExpress, InvCalcLine line) {
        // Null passes through, and an unmatched token comes back unchanged with the line's flags
        // untouched.
        if (null == specialExpress) return specialExpress;
        // Matching ignores case, so "$holderorg" and "holder" both resolve to the holder number.
        switch (specialExpress.toUpperCase(Locale.ENGLISH)) {
            case HOLDERORG:
            case "HOLDER":
                specialExpress = line.getHolder();
                line.setHasRelativeCell(true);
                break;
            case INVESTORG:
            case "INVESTORG":
                specialExpress = line.getInvest();
                line.setHasRelativeCell(true);
                break;
            case INVESTORGEC:
                // The investee is looked up by number in the model; the PC case reads the currency
                // of the investee's parent.
                specialExpress = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getInvest()).getCurrency();
                line.setHasRelativeCell(true);
                break;
            case INVESTORGPC:
                specialExpress = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getInvest()).getParent().getCurrency();
                line.setHasRelativeCell(true);
                break;
            case HOLDERORGEC:
            case "HOLDEREC":
                // The holder is looked up only under the current merge node; if it is not found,
                // the lookup-failure message replaces the currency, and unlike COMMONORGEC the
                // parse-error flag is not set.
                IDNumberTreeNode holderOrg = queryHolderNode(ctx, line.getHolder());
                if (holderOrg == null) {
                    specialExpress = getSpecialExpress1();
                } else {
                    specialExpress = holderOrg.getCurrency();
                }
                line.setHasRelativeCell(true);
                break;
            case HOLDERORGPC:
                IDNumberTreeNode holderOrg1 = queryHolderNode(ctx, line.getHolder());
                if (holderOrg1 == null) {
                    specialExpress = getSpecialExpress1();
                } else {
                    specialExpress = holderOrg1.getParent().getCurrency();
                }
                line.setHasRelativeCell(true);
                break;
            case COMMONORGEC:
                // 取共同祖先节点的币种
                IDNumberTreeNode holderOrgCom = queryHolderNode(ctx, line.getHolder());
                if (holderOrgCom == null) {
                    line.setHasInvParseErr(true);
                    specialExpress = getSpecialExpress1();
                } else {
                    // 被投方
                    IDNumberTreeNode investOrg = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getInvestId());
                    // 持有方与被投方的共同父级长编码
                    String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(),
                            holderOrgCom.getLongNumber());
                    // 无共同父级时，在当前合并节点下按投资公司编码重新查找
                    if ("Entity".equals(theSameParentLongNum)) {
                        // 投资公司节点，考虑内部合并节点
                        investOrg = queryHolderNode(ctx, line.getInvest());
                        // The retry looks the investee up by number under the merge node instead
                        // of by id; if it is not found, the method returns the no-common-parent
                        // message at once and skips the relative-cell flag set at the end of the
                        // case.
                        if (investOrg == null || IDNumberTreeNode.NotFoundTreeNode == investOrg) {
                            line.setHasInvParseErr(true);
                            return getSpecialExpress2();
                        }
                        theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(),
                                holderOrgCom.getLongNumber());
                    }
                    // 投资公司与持有公司无共同父级
                    if ("Entity".equals(theSameParentLongNum)) {
                        // A result still equal to "Entity" after the retry means no shared parent,
                        // so the line is marked as a parse error.
                        line.setHasInvParseErr(true);
                        specialExpress = getSpecialExpress2();
                    } else {
                        // 共同父级节点回算获得其币种
                        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(ctx.getModelNum(),
                                theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1));
                        // The member number is the last segment of the long number, so
                        // "Entity!G!H" gives "H"; if that member is not found, the method returns
                        // early with the parse-error flag and the error message.
                        if (node == null || IDNumberTreeNode.NotFoundTreeNode == node) {
                            line.setHasInvParseErr(true);
                            return getSpecialExpress2();
                        } else {
                            specialExpress = node.getCurrency();
                        }
                    }
                }
                line.setHasRelativeCell(true);
                break;
        }
        return specialExpress;
    }

    @Deprecated
    protected IDNumberTreeNode queryHolderNode(InvestFormulaContext ctx, String number) {
        // Cached per thread under merge-org id and number. A candidate must have the given number
        // and a long number starting with the merge org's long number plus "!", which keeps
        // descendants and excludes the node itself. It must also pass the path access check for
        // the context's model, scenario, year and period. The first match is returned, or null if
        // there is none.
        return ThreadCache.get("queryHolderNode" + "_" + ctx.getMergeOrgId() + "_" + number,
                () -> {
                    List<IDNumberTreeNode> resultList = MemberReader.findEntityMemberByPredicate(ctx.getModelNum(), number,
                            member -> member.getLongNumber().startsWith(ctx.queryMergeOrg().getLongNumber() + "!")
                                    && InvestServiceHelper.checkOrgAccessFromPath(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getMergeOrgId(), member.getId()));
                    return resultList.isEmpty() ? null : resultList.get(0);
                });
    }

    @Deprecated
    private String getSpecialExpress2() {
        // Text returned in place of a currency when no common parent is found.
        return ResManager.loadKDString("无法找到共同父级", "AbstractFormulaHandler_2", "fi-bcm-business", new Object[0]);
    }

    @Deprecated
    private String getSpecialExpress1() {
        // Text returned when the holder or investee cannot be found under the current merge node.
        return ResManager.loadKDString("投资公司为外部往来组织或者当前合并节点下找不到可用投资公司,请检查是否存在或者是否参与合并",
                "AbstractFormulaHandler_3", "fi-bcm-business", new Object[0]);
    }

}
