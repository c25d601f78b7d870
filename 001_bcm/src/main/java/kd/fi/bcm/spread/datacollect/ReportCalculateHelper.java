/*
 * Evaluates a sheet's formula cells through a CalculateService and writes the results back into
 * the cells. calculateSheet first configures the service and the context from cube settings. It
 * then walks the cells, optionally limited to a RangeModel held under the "range" property: purely
 * numeric formulas are turned into scaled values, and every other formula is registered as an
 * expression keyed by its cell position. After one batch calculation, each registered cell is
 * evaluated, checked and given its value, with invest contexts taking their own path. Messages go
 * to an optional callback, log rows are saved, and the service is cleared at the end.
 */
package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.model.PChildFormulaLogInfo;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.formula.InvestDefaultFormulaValueHandler;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvestSheetDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class ReportCalculateHelper {
    /**
     * User-object key under which a non-invest cell keeps its DataTraceFrom when the global trace
     * switch is on.
     */
    public static final String TRACESIGN = "datatrace";
    /**
     * Context property key checked before the cell walk; when present its value is cast to
     * RangeModel and bounds which cells are visited.
     */
    public static String RANGE = "range";

    /**
     * Keys of the map built by collectLogParams, read back when creating log rows.
     */
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String ORG = "org";
    /**
     * Cell user-object flag set to true when an invest cell's value is a Throwable; every
     * registered cell has it removed before its new value is written.
     */
    public static final String FORMULA_FAIL_FLAG = "formula_fail";

    /**
     * 计算公式
     *
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx) {
        // Accepts every formula cell and passes no error consumer.
        return calculateSheet(sheet, ctx, c -> true);
    }

    /**
     * 计算公式
     *
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function) {
        // Passes a null error consumer, so tip and weak-check messages are only produced, never
        // delivered.
        return calculateSheet(sheet, ctx, function, null);
    }

    private static final Log LOGGER = LogFactory.getLog(ReportCalculateHelper.class);


    /**
     * 公式计算，返回计算的单元格
     *
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function, Consumer<ErrorMsg> error) {
        // The flag is read once for the zero handling of non-invest cells and read again to be put
        // on the context, where the service can see it.
        boolean iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isDistinguish0AndNull");
        ctx.setProperty("isDistinguish0AndNull", ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isDistinguish0AndNull"));
        CalculateService service = new CalculateService(ctx);
        boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        service.setOpenTrace(isOpenTrace);
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        // The CM014 child parameter makes the service ignore errors; the same parameter is read
        // again as isStringCheck once the model row is loaded.
        boolean openCm001 = ConfigServiceHelper.getBoolChildParam(modelId, "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
        service.setIgnoreError(openCm001);
        // Both providers wrap the sheet so formulas can read its cells; invest contexts also get a
        // default-value handler.
        if (ctx.isFromInvest()) {
            ctx.setDefaultParamHandle(new InvestDefaultFormulaValueHandler(ctx));
            ctx.setExternalDataProvider(new InvestSheetDataProvider(sheet));
        } else {
            ctx.setExternalDataProvider(new SheetDataProvider(sheet));
        }
        // cellAxis keeps registration order and is the return value; es maps each axis to the
        // ExpressStatus the service returned for it.
        List<String> cellAxis = new ArrayList<>(10);
        Map<String, ExpressStatus> es = new HashMap<>(16);

        //去除单位的处理（小数特殊处理，去除创建）
        Integer dataunit = (Integer) sheet.getUserObject("dataunit");
        //中间变量保存子表相关对象
        Map<ExpressStatus, PChildFormulaLogInfo> pFormulaLogInfos = new HashMap<>(16);
        // Only cells that have a formula and pass the filter are handled; numeric-literal formulas
        // get their value at once and are not added to cellAxis.
        Consumer<Cell> consumer = cell -> {
            if (cell.hasFormula() && function.apply(cell)) {
                if (StringUtil.checkNumber(cell.getFormula())) {
                    // 处理单位之，获取单元格数据以后，根据单位进行处理
                    BigDecimal formulaData = new BigDecimal(cell.getFormula());

                    Variant right = new Variant((Math.pow(10, dataunit)));
                    cell.setValue(new Variant(formulaData).multiply(right).toBigDecimal());
                } else {
                    String forumla = cell.getFormula();
                    // xy2Pos turns column and row into a position string; pos2Point later turns it
                    // back into the point used to find the cell again.
                    String axis = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                    cellAxis.add(axis);
                    es.put(axis, service.addCalculateExpress4Book(forumla, axis));
                    //控制台单元格收集 公式
                    List<PFormulaLogInfo> pFormulaLogInfoList;
                    // For invest contexts, child formulas stored under "PFormulaProcess" are
                    // registered as their own expressions so they are evaluated in the same batch
                    // as the cell formulas.
                    if (ctx.isFromInvest() && Objects.nonNull(pFormulaLogInfoList = (List<PFormulaLogInfo>) cell.getUserObject().get("PFormulaProcess"))) {
                        pFormulaLogInfoList.forEach(pFormulaLogInfo -> pFormulaLogInfo.getChildExpressMap().forEach((k, v) -> pFormulaLogInfos.put(service.addCalculateExpress(v.getFormula()), v)));
                    }
                }
            }
        };

        // 是否有range属性，改变计算范围
        if (ctx.getProperty(RANGE) != null) {
            // Note the argument order: the Y (row) bounds come before the X (column) bounds.
            RangeModel rm = (RangeModel) ctx.getProperty(RANGE);
            // 第一个参数 row,col
            sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(), consumer);
        } else {
            sheet.iteratorCells(consumer);
        }

        //日志保存相关
        AntlrParser parser = new AntlrParser(service.getCalculateEngine().getBigfel());
        // Loads the model row by cube number to read its id for the string-check parameter.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter[]{new QFilter("number", "=", ctx.getCubeNumber())});
        boolean isStringCheck = ConfigServiceHelper.getBoolChildParam(model.getLong("id"), "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());

        Map<String, String> logMsgMap = service.getLogMsg();
        List<DynamicObject> logMsgs = new ArrayList<>(10);
        List<DynamicObject> logTips = new ArrayList<>(16);
        // Resolves scenario, year, period and org numbers to ids once, for every log row built
        // below.
        Map<String, Long> paramIds = collectLogParams(ctx.getCubeNumber(), ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), ctx.getOrg());
        // Without any registered expression nothing is evaluated and an empty list is returned.
        if (!cellAxis.isEmpty()) {
            service.batchCalculate();
            if (ctx.isFromInvest()) {
                //设置子表&任务公式变量
                pFormulaLogInfos.forEach((expressStatus, pFormulaLogInfo) -> {
                    pFormulaLogInfo.setFormula(service.trans2FormulaEexprss(expressStatus));
                    pFormulaLogInfo.setEvalExpress(service.trans2EvalExpress(expressStatus));
                    pFormulaLogInfo.setVal(service.evalExpress(expressStatus));
                });
            }
            // 提示log消息
            Map<String, String> tipLogMsg = service.getTipLogMsg();
            // Each cell goes through, in registration order: tip delivery, error logging, the weak
            // check, then writing the value.
            cellAxis.forEach(axis -> {
                String parseExpr = es.get(axis).getParseExpr();
                Point p = ExcelUtils.pos2Point(axis);
                // Tips are matched by parsed expression text, so cells whose parse expressions are
                // equal all get the same tip.
                if (tipLogMsg.containsKey(parseExpr)) {
                    Cell cell = sheet.getCell(p.y, p.x);
                    int cid = (Integer) cell.getUserObject("cid", 0);
                    if (error != null) {
                        ErrorMsg errorMsg = new ErrorMsg(axis, cell.getFormula(), tipLogMsg.get(parseExpr), cid);
                        errorMsg.setType(DataCollectLogEnum.TIP.index);
                        error.accept(errorMsg);
                    }
                }

                // Error log rows are only built when the service reported log messages and
                // calErrorLogLevel is on; they are looked up by the string form of the parsed
                // node.
                if (!logMsgMap.isEmpty() && ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "calErrorLogLevel")) {
                    FelNode accts = parser.parse(parseExpr);
                    Cell cell = sheet.getCell(p.y, p.x);
                    int cid = (Integer) cell.getUserObject("cid", 0);
                    String logStr = logMsgMap.get(accts.toString());
                    if (StringUtils.isNotEmpty(logStr)) {
                        logMsgs.add(DataCollectServiceHelper.getLog(cell.getFormula(), (Long) ctx.getProperty("templateId"), paramIds.get(ORG), cid, modelId, paramIds.get(PERIOD), paramIds.get(SCENARIO), paramIds.get(YEAR), logStr, axis));
                    }
                }
                // The result may be a plain value, a CalcQueue or a Throwable; the branches below
                // handle each form.
                Object v = service.evalExpress(es.get(axis));
                //增加对字符串按照公式计算结果弱检查
                if (isStringCheck || ctx.isFromInvest()) {
                    // Any text gathered in sb counts as a failed check for this cell.
                    StringBuffer sb = new StringBuffer();
                    Cell cell = sheet.getCell(p.y, p.x);
                    int cid = (Integer) cell.getUserObject("cid", 0);
                    if(ctx.isFromInvest() && v instanceof Throwable){
                        sb.append(((Throwable)v).getMessage());
                    }
                    // 有异常的不进行弱检查
                    if (es.get(axis).getException() == null) {
                        try {
                            FelNode accts = parser.parse(parseExpr);
                            FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
                        } catch (Exception e) {
                            sb.append(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                        }
                    }

                    if (sb.length() > 0) {
                        // An invest cell whose check failed gets zero instead of its computed
                        // value.
                        if (ctx.isFromInvest()) {
                            //设置为0
                            v = BigDecimal.ZERO;
                        }
                        if (error != null) {
                            error.accept(new ErrorMsg(axis, cell.getFormula(), sb.toString(), cid));
                        }
                    }
                }


                Cell cell = sheet.getCell(p.y, p.x);
                //计算成功需要移除条件格式设置标识
                cell.removeUserObject(FORMULA_FAIL_FLAG);
                if (ctx.isFromInvest()) {
                    //公式预览
                    String formula = service.trans2FormulaEexprssByHandler(es.get(axis));
                    //从handler中取公式
                    formula = formula.equals("null") ? es.get(axis).getFormula() : formula;
                    cell.setFormula(formula);
                    //脚本表达式
                    formula = service.trans2EvalExpress(es.get(axis));
                    cell.setUserObject("fp", formula);
                    //移除获取子表产生的公式+计算结果 信息
                    List<PFormulaLogInfo> pFormulaLogInfoList = (List<PFormulaLogInfo>) cell.getUserObject().remove("PFormulaProcess");
                    if (Objects.nonNull(pFormulaLogInfoList)) {
                        formula = (String) cell.getUserObject("fs", "");
                        formula = formula + "\n" + InvestFormulaParseHelper.plantPFormulaLogInfoString(pFormulaLogInfoList);
                        cell.setUserObject("fs", formula);
                    }
                    if (v instanceof CalcQueue) {
                        v = CalcQueue.class.cast(v).getValue();
                    } else if (v instanceof Throwable) {
                        // A localized message template filled with the cube, scenario, year,
                        // period, org, sheet name and axis, logged with the Throwable.
                        String msg = ResManager.loadKDString("\u4f53\u7cfb%1$s\u60c5\u666f%2$s\u8d22\u5e74%3$s\u671f\u95f4%4$s\u5408\u5e76\u8282\u70b9%5$s\u5e95\u7a3f%6$s\u5355\u5143\u683c%7$s\u516c\u5f0f\u53d6\u6570\u5f02\u5e38", "ReportCalculateHelper_1", "fi-bcm-business", new Object[0]);
                        String errorMsg = String.format(msg, ctx.getCubeNumber(), ctx.getScenario(), ctx.getYear(), ctx.getPeriod(), ctx.getOrg(), sheet.getSheetName(), axis);
                        LOGGER.error(errorMsg, (Throwable) v);
                        v = AdjustmentServiceHelper.toString_Adj((Throwable) v);
                        //计算失败了公式列 错误信息写入 状态+描述 -> 底稿条件格式看得到
                        cell.setUserObject(FORMULA_FAIL_FLAG,true);
                        //避免超出长度限制，错误信息截断
                        if (((String) v).getBytes().length > 1024) {
                            v = ((String) v).substring(0, Math.min(((String) v).length(), 1024));
                        }
                        cell.setUserObject("fp", v);
                    }
                    cell.setValue(v);
                } else {
                    // CalcQueue results are unwrapped to their value before being stored.
                    cell.setValue(v instanceof CalcQueue ? CalcQueue.class.cast(v).getValue() : v);
                    // When zero and null are not distinguished, a numeric zero result marks the
                    // cell as changed.
                    if (cell.getValue() instanceof Number && !iSDistZeroAndNull && ((Number) cell.getValue()).doubleValue() == 0.0) {
                        cell.setChangeVal(true);
                    }
                    if (isOpenTrace) {
                        DataTraceFrom dc = service.getFormulaForTrace(es.get(axis));
                        if (dc != null) {
                            sheet.getCell(p.y, p.x).setUserObject(TRACESIGN,dc);
                        }
                    }
                }
            });

        }
        // Rows are saved in one call using the type of the first row.
        if (!logMsgs.isEmpty()) {
            BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(), logMsgs.toArray());
        }
        if (!logTips.isEmpty()) {
            BusinessDataWriter.save(logTips.get(0).getDynamicObjectType(), logTips.toArray());
        }
        //解除引用的sheet
        service.clear();
        return cellAxis;
    }

    /**
     * Returns ids keyed by the string constants above; the org entry is the entity's base member
     * id, not the id of the member found by number.
     */
    private static Map collectLogParams(String cube, String yearNum, String periodNum, String scenarioNum, String orgNum) {
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(cube, scenarioNum);
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(cube, yearNum);
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(cube, periodNum);
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, orgNum);
        Map<String, Long> result = new HashMap<>(4);
        result.put(SCENARIO, scenario.getId());
        result.put(YEAR, fy.getId());
        result.put(PERIOD, period.getId());
        result.put(ORG, TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()));
        return result;
    }

}
