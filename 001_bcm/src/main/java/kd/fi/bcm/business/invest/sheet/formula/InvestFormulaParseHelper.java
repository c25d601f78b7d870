/*
 * Turns investment formula text into spreadsheet expression trees and rewrites them. A static
 * registry, filled once in the static block, maps function names to handlers, and walkExpress
 * sends each reference, area and function node of a tree to its handler, falling back to a default
 * handler for unregistered functions. Around this sit builders for function and binary
 * expressions, a parser that turns failures into string expressions, the P-formula splitter that
 * emits a current-minus-previous-period formula, and helpers that trim values and format P-formula
 * log entries as text.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.AreaFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DefaultInvestFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DespFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.EspFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvactFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvperFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.PFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.SumFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 解析公式工具类
 */
public class InvestFormulaParseHelper {

    /**
     * 公式处理类
     */
    private static final Map<String, AbstractFormulaHandler> registerFormulaHandler = new HashMap<>(16);
    /**
     * Reference and area nodes are not looked up by name; these shared instances handle them in
     * both walk methods.
     */
    private static final AreaFormulaHandler areaHandler = new AreaFormulaHandler();
    private static final RefFormulaHandler refHandler = new RefFormulaHandler();
    private static final DefaultInvestFormulaHandler defaultHandler = new DefaultInvestFormulaHandler();


    static {
        registerFormulaHandler(new EspFormulaHandler());
        registerFormulaHandler(new VFormulaHandler());
        registerFormulaHandler(new PFormulaHandler());
        registerFormulaHandler(new GetinvperFormulaHandler());
        registerFormulaHandler(new GetinvactFormulaHandler());
        registerFormulaHandler(new DespFormulaHandler());
        registerFormulaHandler(new GetJLFormulaHandler());
        registerFormulaHandler(new SumFormulaHandler());
    }



    private InvestFormulaParseHelper() {
        throw new IllegalStateException("Utility class");
    }

    public static void registerFormulaHandler(AbstractFormulaHandler formulaHandler){
        // computeIfAbsent keeps the first handler for a name, so registering a second handler with
        // the same getName leaves the existing one in place.
        registerFormulaHandler.computeIfAbsent(formulaHandler.getName(), name -> formulaHandler);
    }

    /**
     * 创建分段计算子公式
     * @param ctx                上下文
     * @param line               当前行
     * @param periodNum          解析期间
     * @param func               公式转换方法
     * @return                   公式文本
     */
    public static String createPChildFormula(InvestFormulaContext ctx, InvCalcLine line, String periodNum, Function<InvCalcLine,Expression> func) {
        // The P-formula flag is set only while func builds the pieces and is cleared before
        // return.
        line.setHasPFormulaCell(true);

        StringBuilder sectionFormulas = new StringBuilder();
        // The first piece is built with both period fields on periodNum.
        line.setLastPeriod4V(periodNum);
        line.setLaspPeriod4Esp(periodNum);
        sectionFormulas.append(func.apply(line).toString());
        Optional<String> lastPeriod;
        // getLastPeriod receives line.getLastPeriod4V(), which equals periodNum here. For a period
        // P with previous period Q the result is the func text with V period P, a minus sign, then
        // the func text with V period Q, both with ESP period P, such as X-Y; in the first period,
        // or when no previous period is found, only X is returned.
        if (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), periodNum)
                && (lastPeriod = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), true)).isPresent()) {
            sectionFormulas.append("-");
            // lastPeriod4V stays on the previous period after this method returns.
            line.setLastPeriod4V(lastPeriod.get());
            line.setLaspPeriod4Esp(periodNum);
            sectionFormulas.append(func.apply(line).toString());
        }
        line.setHasPFormulaCell(false);
        return sectionFormulas.toString();
    }


    /**
     * 遍历公式表达式并进行特殊处理，需要逻辑作用于浮动行
     *
     * @param ctx        上下文
     * @param expression 表达式
     * @param line       当前披露行
     * @return 处理后的公式表达式
     */

    public static Expression walkFloatExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {

        // Unlike walkExpress, every function node goes to the default handler here whatever its
        // name, and the float variants of the handler methods are used.
        return AdjustFormulaParseHelper.walkExpress(expression, expr -> {
            if (expr instanceof ReferenceExpr) {
                return refHandler.dealFloatFormula(ctx, expr, line);
            } else if (expr instanceof AreaExpr) {
                return areaHandler.dealFloatFormula(ctx, expr, line);
            } else if (expr instanceof FunctionExpr) {
                return defaultHandler.dealFloatFormula(ctx, expr, line);
            }
            return expr;
        });
    }

    /**
     * 遍历公式表达式
     *
     * 对公式表达式进行特殊处理
     * @param ctx 上下文
     * @param expression 表达式
     * @param line  当前披露行
     * @return 处理后的公式表达式
     */
    public static Expression walkExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {

        return AdjustFormulaParseHelper.walkExpress(expression, expr -> {
            if (expr instanceof ReferenceExpr) {
                expr = refHandler.dealFormula(ctx, expr, line);
            } else if (expr instanceof AreaExpr) {
                expr = areaHandler.dealFormula(ctx, expr, line);
            } else if (expr instanceof FunctionExpr) {
                // The name is looked up exactly as the parser returns it, while
                // walkBeforeCalExpress upper-cases the formula name before its lookup.
                expr = registerFormulaHandler.getOrDefault(((FunctionExpr) expr).getFuncionName(),defaultHandler)
                        .dealFormula(ctx, expr, line);
            }
            return expr;
        });
    }

    /**
     * 遍历计算对象，对表达式进行预处理
     *
     * @param _ctx 上下文
     * @param f    计算公式
     */
    public static void walkBeforeCalExpress(ICalContext _ctx, IFormula f) {
        // Locale.ENGLISH keeps the upper-casing independent of the default locale; under a Turkish
        // default, for example, i would not become I.
        registerFormulaHandler.getOrDefault(
                f.getName().toUpperCase(Locale.ENGLISH),defaultHandler
        ).dealBeforeCalFormula(_ctx, f);
    }

    /**
     * 操作符表达式
     *
     * @param operType 操作符标识 加、减、乘、除
     * @param left     左表达式
     * @param right    右表达式
     * @return 创建二元表达式
     */
    public static BinaryOperationExpr createBinaryOperationExpr(int operType, Expression left, Expression right) {
        BinaryOperationExpr expr = new BinaryOperationExpr(operType);
        expr.setLeft(left);
        expr.setRight(right);
        return expr;
    }

    /**
     * 构建公式表达式
     *
     * @param funcName     函数名称
     * @param exprsParms    表达式参数
     * @return 函数表达式
     */
    public static FunctionExpr createFunctionExpr(String funcName, Object... exprsParms) {
        FunctionExpr functionExpr = new FunctionExpr(funcName);
        for (Object exprsParm : exprsParms) {
            // Parameters map by type: null becomes an empty string literal, a String a string
            // literal, an Expression is used as given, and anything else is rendered with toString
            // and parsed as formula text.
            if (exprsParm == null) {
                functionExpr.getParameters().add(new StringExpr(""));
            } else if (exprsParm instanceof String) {
                functionExpr.getParameters().add(new StringExpr(exprsParm.toString()));
            }else if(exprsParm instanceof Expression) {
                functionExpr.getParameters().add((Expression) exprsParm);
            } else {
                functionExpr.getParameters().add(parseFormula(exprsParm.toString()));
            }
        }
        return functionExpr;
    }
    /**
     * 解析公式
     *
     * @param formula 公式
     * @return 表达式
     */
    public static Expression parseFormula(String formula) {
        try {
            return ExcelFormulaPaserHelper.parse(formula);
        } catch (Throwable e) {
            // Any Throwable, errors included, is caught and returned as a string expression
            // holding the localized failure message with the formula and cause, so callers get an
            // expression rather than an exception.
            return new StringExpr(String.format(ResManager.loadKDString("公式%1$s解析失败，失败原因：%2$s",
                    "InvestFormulaParseHelper_1", "fi-bcm-business",
                    new Object[0]), formula, ThrowableHelper.toString(e)));
        }
    }


    public static String handelParam(Object p) {

        // Null yields an empty string; otherwise the text is trimmed and every double quote is
        // removed, so a value written as "abc" with surrounding spaces becomes abc.
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }

    /**
     * 去除末尾的零
     * @param bigDecimal 输入值
     * @return 值
     */
    public static BigDecimal delTailZero( BigDecimal bigDecimal) {

        // The pattern allows up to 15 fraction digits and no grouping, so trailing zeros vanish:
        // 1.2300 gives 1.23 and 5.000 gives 5; digits past the fifteenth are rounded with
        // DecimalFormat's default HALF_EVEN mode.
        DecimalFormat decimalFormat = new DecimalFormat("####.###############");
        return new BigDecimal(decimalFormat.format(bigDecimal));

    }


    /**
     * 格式化打印分段解析信息
     * @param pFormulaLogInfoList pFormulaLogInfoList
     * @return  pFormulaLogInfoList 格式化信息
     */
    public static String plantPFormulaLogInfoString(Collection<PFormulaLogInfo> pFormulaLogInfoList) {
        String formula = ResManager.loadKDString("分段计算子解析过程 ： ", "InvestFormulaParseHelper_2", "fi-bcm-business", new Object[0]);
        formula = formula +"\n";
        // The pretty-printed JSON loses its backslashes, quotes, braces and brackets, and every
        // colon becomes an equals sign, so a field written as "key":"v" ends up as key=v; colons
        // inside values are replaced too.
        formula += JSON.toJSONString(castPFormulaLogInfoJsonArray(pFormulaLogInfoList),
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteNullStringAsEmpty,
                SerializerFeature.WriteDateUseDateFormat)
                .replaceAll("\\\\", "").replaceAll("\"", "").replaceAll("\\{", "")
                .replaceAll("}", "").replaceAll("\\[", "").replaceAll("]", "")
                .replaceAll(":", "=");
        return formula;
    }

    /**
     * 格式化输出JsonArray 格式，用于日志处理。
     * @param pFormulaLogInfoList pFormulaLogInfoList
     * @return JsonArray 格式化分段计算过程
     */
    public static JSONArray castPFormulaLogInfoJsonArray(Collection<PFormulaLogInfo> pFormulaLogInfoList) {
        JSONArray jsonArray = new JSONArray();
        // An empty collection returns an empty array without iterating.
        if (CollectionUtil.isEmpty(pFormulaLogInfoList)) {
            return jsonArray;
        }
        for (PFormulaLogInfo pFormulaLogInfo : pFormulaLogInfoList) {
            jsonArray.add(pFormulaLogInfo.toJsonObject());
        }
        return jsonArray;
    }

}
