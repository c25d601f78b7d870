/*
 * Static helpers for business rules in a consolidation model. They create execution records and
 * assign internal ids, validate rule numbers, names and scripts, and turn formula expressions into
 * script text. They also load editor hint JSON from the classpath, and decide whether
 * extended-dimension data may be edited or must be summed for the current scope. No state is held
 * between calls: each method works from its arguments, database queries or the member caches
 * behind MemberReader. The edit and sum checks compare the outline's computing scope items
 * (dimension number to member id and number) against query or save filters, and the merge source,
 * to decide the outcome.
 */
package kd.fi.bcm.business.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BizRuleScriptAnalyzer;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.OperationExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;

import org.apache.commons.collections.CollectionUtils;

public class BizRuleUtil {



    /**
     * 构建执行记录（执行中）
     *
     * @param bizRuleIds 业务规则id
     * @param modelId    模型id
     * @return 执行记录
     */
    public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {
        // Records line up with the input ids by position, so record i belongs to bizRuleIds[i]; an
        // empty id array yields an empty array.
        DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
        for (int i = 0; i < bizRuleIds.length; i++) {
            execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
        }
        // All records are saved in one call, and the saved objects are returned rather than the
        // unsaved ones built above.
        return (DynamicObject[]) SaveServiceHelper.save(execInfos);
    }


    /**
     * Each record starts in the executing state, stamped with the current epoch milliseconds and
     * the id of the user running the request.
     */
    private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
        execInfo.set("bizrule", bizRuleId);
        execInfo.set("model", modelId);
        execInfo.set("starttime", System.currentTimeMillis());
        execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
        execInfo.set("executor", RequestContext.get().getUserId());
    }

    /**
     * Finds the period dimension of the model by its type number and reads the id from the single
     * row queryOne returns.
     */
    public static long getPeriodDimensionId(Object modelId) {
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * Same lookup as the period dimension, for the process dimension.
     */
    public static long getProcessDimensionId(Object modelId) {
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * Only templates whose versionnumber is 1 and whose type is a common template type are kept;
     * if two rows share a number, the later one overwrites the earlier in the map.
     */
    public static Map<String, Long> getAllTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("versionnumber", "=", 1));
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,name,number", new QFilter[]{filter});
        for (DynamicObject template : templates) {
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

    /**
     * 校验编码是否合法（只能输入半角字母、半角数字、半角下划线、半角点号和半角横线）
     *
     * @param number 编码
     * @return 不合法时的提示信息，合法时为空字符串
     */
    public static String validBizRuleNumber(String number) {
        // The lookahead rejects a leading underscore, and the class allows only hyphen, ASCII
        // letters, digits, underscore and dot, with at least one character. So "a.b-1" passes,
        // while "_a", "" and "a b" fail.
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // Rules the regex cannot express: no doubled dot and no leading dot or hyphen. For
        // example, "a..b", ".a" and "-a" return the message even though the regex matches them.
        if (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            return ResManager.loadKDString("业务规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "BizRuleUtil_3", "fi-bcm-business");
        }
        // An empty string means the number is valid, so callers test for emptiness rather than
        // null.
        return "";
    }

    /**
     * 为internal值为0的业务规则按环境中的最大值依次分配internal值
     *
     * @param log watchlog
     */
    public static void updateBizRuleInternalId(WatchLogger log) {
        // ds1 holds rules still lacking an internal id (0). ds2 lists every internal id in
        // descending order, so its first row is the current maximum. Both data sets close when the
        // block ends.
        try (DataSet ds1 = DB.queryDataSet("", BCMConstant.DBROUTE, "select fid id from t_bcm_bizrule where finternalid = 0");
             DataSet ds2 = DB.queryDataSet("", BCMConstant.DBROUTE, "select finternalid from t_bcm_bizrule order by finternalid desc")) {
            // max is already the first free value: the existing maximum plus one, or 1 when the
            // table is empty.
            long max = getMaxInternal(ds2);
            Map<Long, Long> map = new HashMap<>(16);
            for (Row row : ds1) {
                Long id = row.getLong("id");
                // Post-increment hands out consecutive values; with an existing maximum of 7, two
                // unnumbered rules get 8 and 9, in the order ds1 returns them.
                map.put(id, max++);
            }
            if (!map.isEmpty()) {
                String updateSql = "update t_bcm_bizrule set finternalid = ? where fid = ?";
                List<Object[]> paramsList = new ArrayList<>();
                // Parameters are ordered value then id to match the placeholders finternalid = ?
                // and fid = ?.
                map.forEach((key, value) -> paramsList.add(new Object[]{value, key}));
                int[] ints = DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
                if (log != null) {
                    // The logged amount is the number of batched statements, which equals the
                    // number of rules renumbered.
                    log.info("update amount: " + ints.length);
                }
            }
        }
    }

    /**
     * 获取规则中内部id最大值+1
     *
     * @param ds2 规则
     * @return 规则最大内部id+1
     */
    private static long getMaxInternal(DataSet ds2) {
        // Correct only because the caller's query sorts finternalid descending, so the first row
        // holds the largest value.
        if (ds2.hasNext()) {
            return ds2.next().getLong("finternalid") + 1;
        }
        return 1L;
    }

    /**
     * Splits on commas, strips double quotes from the first two parts only, and rejoins with
     * commas. For example, "USD","CNY","x" becomes USD,CNY,"x". String.split drops trailing empty
     * parts, so a trailing comma disappears from the result.
     */
    public static String getTemporaryStr(String getRateformula) {
        String[] strs = getRateformula.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; ++i) {
            if (i <= 1) {
                String vstr = strs[i].replace("\"", "");
                sb.append(vstr);
            } else {
                sb.append(strs[i]);
            }
            if (i != strs.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Maps a range value to the script member function that expands it; any other range value
     * yields an empty string.
     */
    public static String getFunctionNameByScope(int scopeInt) {
        if (scopeInt == RangeEnum.VALUE_20.getValue()) {
            return "children()";
        } else if (scopeInt == RangeEnum.VALUE_90.getValue()) {
            return "base()";
        } else if (scopeInt == RangeEnum.VALUE_50.getValue()) {
            return "hierarchy()";
        } else if (scopeInt == RangeEnum.VALUE_40.getValue()) {
            return "descendant()";
        }
        return "";
    }

    /**
     * Returns all problems as one message, empty when valid. Duplicate checks run only after
     * number and name are both present. They look in the same model, exclude this rule's own id
     * and skip rows marked deleted. id must parse as a long, otherwise Long.parseLong throws
     * NumberFormatException.
     */
    public static String validate(String name, String number, String debug, String id, Long modelId) {
        int msgFlag;
        StringBuilder msg = new StringBuilder();
        msgFlag = 0;
        String result = checkNumberAndName(name, number);
        if (StringUtils.isNotEmpty(result)) {
            msg.append(result);
        } else {
            QFilter filter1 = new QFilter("number", "=", number);
            QFilter filter2 = new QFilter("name", "=", name);
            QFilter filter3 = new QFilter("model", "=", modelId);
            QFilter filter4 = new QFilter("id", "!=", Long.parseLong(id));
            QFilter filter5 = new QFilter("deletestatus", "!=", true);
            QFilter[] qFilters1 = {filter1, filter3, filter4, filter5};
            boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters1);
            if (numberFlag) {
                // msgFlag acts as a two-bit mask: 1 for a duplicate number, 2 for a duplicate
                // name, and 3 when both collide, which selects the combined message below.
                msgFlag = 1;
            }
            QFilter[] qFilters2 = {filter2, filter3, filter4, filter5};
            boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters2);
            if (nameFlag) {
                msgFlag += 2;
            }
            switch (msgFlag) {
                case 1:
                    msg.append(ResManager.loadKDString("编码重复。", "BizRuleUtil_9", "fi-bcm-business"));
                    break;
                case 2:
                    msg.append(ResManager.loadKDString("名称重复。", "BizRuleUtil_10", "fi-bcm-business"));
                    break;
                case 3:
                    msg.append(ResManager.loadKDString("编码和名称重复，请重新输入。", "BizRuleUtil_11", "fi-bcm-business"));
                    break;
                default:
                    break;
            }
        }
        // The script grammar result is appended in every case, so one call can report both field
        // problems and script errors.
        msg.append(checkScriptGrammar(debug));
        return msg.toString();
    }

    /**
     * 脚本语法检查
     *
     * @param script 脚本
     * @return 检查结果
     */
    public static String checkScriptGrammar(String script) {
        // Delegates to BizRuleScriptAnalyzer; its result is appended to validate's message.
        return new BizRuleScriptAnalyzer(script).checkValidate();
    }

    /**
     * Number is tested before name, so when both are empty only the number message is returned.
     */
    private static String checkNumberAndName(String name, String number) {
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "BizRuleUtil_12", "fi-bcm-business");
        }
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("名称不能为空。", "BizRuleUtil_13", "fi-bcm-business");
        }
        return "";
    }

    /**
     * Common rules never fail this check. Otherwise it returns true when either the process value
     * or its display name is empty; for example, isCommon false with alloprocess "" gives true.
     */
    public static boolean checkAllProcessBeforeSave(boolean isCommon, String alloprocess, String alloprocessname) {
        if (isCommon) {
            return false;
        } else {
            return !StringUtils.isNotEmpty(alloprocess) || !StringUtils.isNotEmpty(alloprocessname);
        }
    }

    /**
     * Falls back to the default logical-calculation form when the logic type is empty or has no
     * entry in LOGIC_FORM_MAP.
     */
    public static String getLogicForm(String logicType) {
        if (StringUtils.isEmpty(logicType) || StringUtils.isEmpty(BizRuleConstant.LOGIC_FORM_MAP.get(logicType))) {
            return "bcm_bizrulelogicalcal";
        }
        return BizRuleConstant.LOGIC_FORM_MAP.get(logicType);
    }


    public static String getDesc5() {
        return ResManager.loadKDString("  执行完成", "BizRuleUtil_8", "fi-bcm-business");
    }

    public static String getDesc4() {
        return ResManager.loadKDString("  开始执行", "BizRuleUtil_7", "fi-bcm-business");
    }

    public static String getDesc3() {
        return ResManager.loadKDString("日志输出", "BizRuleUtil_6", "fi-bcm-business");
    }

    public static String getDesc2() {
        return ResManager.loadKDString("逻辑名称", "BizRuleUtil_5", "fi-bcm-business");
    }

    public static String getDesc1() {
        return ResManager.loadKDString("逻辑编码", "BizRuleUtil_4", "fi-bcm-business");
    }

    /**
     * A component counts as having conditions only if it produces non-empty script text.
     */
    public static boolean hasConditions(BizRuleComponent conditions) {
        return conditions != null && StringUtils.isNotEmpty(conditions.generateJsScript());
    }

    /**
     * Like the common template map, but selects paper templates whose catalog long number starts
     * with root.InvElim; duplicate numbers keep the last row.
     */
    public static Map<String, Long> getAllInvTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("versionnumber", "=", 1).and("templatecatalog.longnumber", "like", "root.InvElim%");
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id,name,number", new QFilter[]{filter});
        for (DynamicObject template : templates) {
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

    /**
     * All parameters are joined into one quoted argument. For example, parameters p1 and p2 give
     * v('p1,p2').
     */
    public static String convert2Js(VFormula vFormula) {
        StringJoiner sj = new StringJoiner(",");
        vFormula.getParamList().forEach(p -> sj.add(p.toString()));
        return String.format("%s('%s')", "v", sj);
    }

    /**
     * Wraps the text in double quotes, so abc becomes "abc".
     */
    public static String wrapQuote(String str) {
        return "\"" + str + "\"";
    }

    /**
     * Splices an expression into a surrounding double-quoted script string. For example,
     * getLastPeriod() becomes "+getLastPeriod()+", which breaks the literal, concatenates the call
     * and reopens the literal.
     */
    public static String appendQuote(String str) {
        return String.format("\"+%s+\"", str);
    }

    public static String replaceSpecialJs(String str) {
        String wrappedParam = "\"ctx.E.number\"";
        String wrappedParam1 = "\"ctx.E.parent().controlOrg\"";
        String replacedStr = str;
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam, unWrapQuote(wrappedParam));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam1, unWrapQuote(wrappedParam1));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastYearEnd()", appendQuote("getLastYearEnd()"));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "FY@ctx.FY.lastYear()", "FY@" + appendQuote("ctx.FY.lastYear()"));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastPeriod()", appendQuote("getLastPeriod()"));
        return replacedStr;
    }

    /**
     * Null or empty input is returned unchanged; otherwise every double quote is removed, not only
     * the outer pair.
     */
    public static String unWrapQuote(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        return str.replace("\"", "");
    }

    /**
     * Defaults to converting formula comparison operators to script operators.
     */
    public static String getExpr(ParamItem expression) {
        return getExpr(expression, true);
    }

    /**
     * Operation and function expressions print themselves through a custom format; any other
     * parameter is appended via its string form. Spaces are then handled by
     * ChkFormulaServiceHelper.replaceSpace.
     */
    public static String getExpr(ParamItem expression, boolean replaceEqualOperation) {
        StringBuffer sb = new StringBuffer();
        if (expression.getParam() instanceof OperationExpr) {
            OperationExpr operationExpr = (OperationExpr) expression.getParam();
            operationExpr.output(sb, new ICustomerFormat() {

                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    // Function names are rewritten just before each node prints and upper-cased
                    // again just after. Every function name in the tree is therefore upper case
                    // once output ends, whatever case it had before.
                    formatFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public String formatOP(String op) {
                    // With the flag set, = becomes == and <> becomes !=; for example, A=B prints
                    // as A==B.
                    if (replaceEqualOperation) {
                        if ("=".equals(op))
                            return "==";
                        if ("<>".equals(op))
                            return "!=";
                    }
                    return op;
                }

                @Override
                public boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
                    // Brackets are added when the outer operator binds tighter than the inner one.
                    // For example, a sum nested under a product prints as (a+b)*c.
                    if (OperationType.comparePRI(myself.getOperationType(), expression.getOperationType()) > 0)
                        return true;
                    return false;
                }
            });
        } else if (expression.getParam() instanceof FunctionExpr) {
            ((FunctionExpr) expression.getParam()).output(sb, new ICustomerFormat() {

                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    formatFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public String formatOP(String op) {
                    return op;
                }
            });
        } else {
            sb.append(expression);
        }
        return ChkFormulaServiceHelper.replaceSpace(sb.toString());
    }

    /**
     * Upper-cases with Locale.ENGLISH so the result does not depend on the server's default
     * locale.
     */
    private static void restoreFunctionExpr(Expression ex) {
        if (ex instanceof FunctionExpr) {
            FunctionExpr functionExpr = (FunctionExpr) ex;
            functionExpr.setFuncionName(functionExpr.getFuncionName().toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Comparisons are case-sensitive. GETRATE becomes getRate, X stays as is, and every other name
     * is lower-cased, so SUM prints as sum and GetRate as getrate.
     */
    private static void formatFunctionExpr(Expression ex) {
        if (ex instanceof FunctionExpr) {
            FunctionExpr functionExpr = (FunctionExpr) ex;
            String functionName = functionExpr.getFuncionName();
            if ("GETRATE".equals(functionName)) {
                functionExpr.setFuncionName("getRate");
                return;
            }
            if ("X".equals(functionName)) {
                return;
            }
            functionExpr.setFuncionName(functionName.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * 根据逗号分割解析多个维度的成员字符串
     * 例：as81.21,bs8.3
     *
     * @param cube    模型
     * @param dimCode 包含多个维度成员的字符串(短编码@成员)
     * @return 维度与成员映射
     */
    public static Map<String, String> parseDimStr(String cube, String dimCode) {
        Map<String, String> dimMap = new HashMap<>(4);
        if (dimCode.trim().length() > 0) {
            Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(cube);
            String[] dims = dimCode.split(",");
            for (String temp : dims) {
                String[] split = temp.split("[@.]", 2);
                String dim = split[0].trim();
                String mem = split[1].trim();
                String key;
                // Short numbers are checked first, so a code matching both a short number and a
                // full number resolves through the short-number map.
                if (shortNums.containsKey(dim)) {
                    key = shortNums.get(dim);
                } else if (shortNums.containsValue(dim)) {
                    key = dim;
                } else {
                    throw new BizRuleException(String.format(ResManager.loadKDString("维度编码%s不存在", "BizRuleUtil_14", "fi-bcm-business"), dim));
                }
                IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, key, mem);
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("成员编码%s不存在", "BizRuleUtil_15", "fi-bcm-business"), mem));
                }
                dimMap.put(key, mem);
            }
        }
        return dimMap;
    }


    /**
     * Throws the caller's message for the first dimension in dimMap that is not in inDims; an
     * empty map always passes.
     */
    public static void checkDimMap(List<String> inDims, Map<String, String> dimMap, String message) {
        for (String dim : dimMap.keySet()) {
            if (!inDims.contains(dim)) {
                throw new BizRuleException(message);
            }
        }
    }

    /**
     * Reads the largest internal value by sorting descending and taking one row, then adds 1; with
     * no rules the first value is 1. The query runs inside a required transaction.
     */
    public static long getNewInternalId() {
        try (TXHandle tx = TX.required()) {
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity", "internal", null, "internal desc", 1);
            if (query.isEmpty()) {
                return 1;
            }
            return query.get(0).getLong("internal") + 1;
        }
    }

    public static JSONArray getRuleKeys() {
        // Reads the resource as UTF-8 in 1024-character chunks. A missing resource leaves the text
        // empty, and that empty text goes to the parser.
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        try {
            try (InputStream resourceAsStream = BizRuleUtil.class.getClassLoader().getResourceAsStream("bcm/keys.json")) {
                if (resourceAsStream != null) {
                    Reader in = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    int charsRead;
                    while ((charsRead = in.read(buffer, 0, buffer.length)) > 0) {
                        out.append(buffer, 0, charsRead);
                    }
                }
            }
        } catch (Exception ex) {
            // Any read failure is rethrown as KDBizException carrying the full exception text.
            throw new KDBizException(ThrowableHelper.toString(ex));
        }
        return JSONArray.parseArray(out.toString());
    }

    /**
     * Entries that name a "!parent" receive each key of that parent that they lack. Keys the child
     * already defines, including its own "!parent", are kept. Each child gets only the keys its
     * parent holds at the moment it is merged.
     */
    public static JSONObject getECMAScript() {
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        try {
            try (InputStream resourceAsStream = BizRuleUtil.class.getClassLoader().getResourceAsStream("bcm/bcm_ecmascript.json")) {
                if (resourceAsStream != null) {
                    Reader in = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    int charsRead;
                    while ((charsRead = in.read(buffer, 0, buffer.length)) > 0) {
                        out.append(buffer, 0, charsRead);
                    }
                }
            }
        } catch (Exception ex) {
            throw new KDBizException(ThrowableHelper.toString(ex));
        }
        JSONObject jsonObject = JSONObject.parseObject(out.toString());
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                JSONObject next = (JSONObject) value;
                if (next.containsKey("!parent")) {
                    String parent = next.get("!parent").toString();
                    JSONObject parentObj = (JSONObject) jsonObject.get(parent);
                    mergeObject(next, parentObj);

                }
            }
        }
        return jsonObject;
    }

    private static void mergeObject(JSONObject next, JSONObject parentObj) {
        for (Map.Entry<String, Object> parent : parentObj.entrySet()) {
            String key = parent.getKey();
            Object value = parent.getValue();
            // putIfAbsent makes the child's own definitions win over inherited ones.
            next.putIfAbsent(key, value);
        }
    }

    /**
     * Extends the hint JSON with the model's dimensions. jsonObject must already hold a
     * "ScriptCell" object, since every dimension adds its number there as a numeric field.
     */
    public static void addOtherDimension(JSONObject jsonObject, long modelId) {
        Map<String, DynamicObject> shortNums = MemberReader.getDimDyoByModelId(modelId);
        // Dimensions whose short numbers are listed here get no top-level hint entry; only the
        // rest are added below.
        List<String> have = Arrays.asList("E", "S", "FY", "P", "C", "BP", "A");
        JSONObject scriptCell = (JSONObject) jsonObject.get("ScriptCell");
        for (Map.Entry<String, DynamicObject> entry : shortNums.entrySet()) {
            String number = entry.getKey();
            DynamicObject dim = entry.getValue();
            String shortNumber = dim.getString("shortnumber");
            if (!have.contains(shortNumber)) {
                JSONObject prop = new JSONObject();
                prop.put("!type", "fn(value: string) -> ScriptMember");
                prop.put("!doc", String.format(ResManager.loadKDString("%s维度成员", "BizRuleUtil_16", "fi-bcm-business"), dim.getString("name")));
                JSONObject inProp = new JSONObject();
                inProp.put("!type", "fn(value: ?)-> ScopeInfo");
                inProp.put("!doc", String.format(ResManager.loadKDString("%s维度成员范围", "BizRuleUtil_17", "fi-bcm-business"), dim.getString("name")));
                prop.put("in", inProp);

                // The same hint object is stored under both the full and the short number, so the
                // two keys share one instance.
                jsonObject.put(number, prop);
                jsonObject.put(shortNumber, prop);
            }
            JSONObject dimObject = new JSONObject();
            dimObject.put("!type", "number");
            dimObject.put("!doc", String.format(ResManager.loadKDString("%s成员编码", "BizRuleUtil_18", "fi-bcm-business"), dim.getString("name")));
            scriptCell.put(number, dimObject);
        }
    }

    /**
     * Returns false on the first scope dimension whose member differs from the XDM filter for that
     * dimension. A null scope info, no filters, or filters only on dimensions outside the scope
     * all give true. Each filter's values go into a set and only one element, taken by findFirst,
     * is compared, so with several values the element chosen is not fixed.
     */
    public static boolean canEditExtData(IOutline outline, XDMScopeInfo xdmScopeInfo) {
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        if (xdmScopeInfo != null) {
            Collection<XDMDimensionFilterItem> xdmFilters = xdmScopeInfo.getXdmFilters();
            if (CollectionUtils.isNotEmpty(xdmFilters)) {
                Map<String, Set<String>> map = new HashMap<>(16);
                for (XDMDimensionFilterItem filter : xdmFilters) {
                    if (scopeItems.containsKey(filter.getName())) {
                        Set<String> values = filter.getValues().stream().map(Object::toString).collect(Collectors.toSet());
                        map.put(filter.getName(), values);
                    }
                }
                for (Map.Entry<String, Pair<Long, String>> entry : scopeItems.entrySet()) {
                    String dim = entry.getKey();
                    String memNum = entry.getValue().p2;
                    if (dim.equals(SysDimensionEnum.Entity.getNumber())) {
                        // 组织编码可能带有“父级_本级”前缀，比较时只取本级编码
                        String newNum = memNum.contains("_") ? memNum.split("_")[1] : memNum;
                        Set<String> entities = map.get(SysDimensionEnum.Entity.getNumber());
                        if (entities != null) {
                            Optional<String> first = entities.stream().findFirst();
                            if (first.isPresent()) {
                                String tar = first.get().contains("_") ? first.get().split("_")[1] : first.get();
                                if (!newNum.equals(tar)) {
                                    return false;
                                }
                            }
                        }
                    } else if (dim.equals(SysDimensionEnum.Process.getNumber())) {
                        // Both sides are normalized with switchProcess, so a scope member EIRpt
                        // matches a filter value IRpt.
                        String newNum = switchProcess(memNum);
                        Set<String> process = map.get(SysDimensionEnum.Process.getNumber());
                        if (process != null) {
                            Optional<String> first = process.stream().findFirst();
                            if (first.isPresent() && !switchProcess(first.get()).equals(newNum)) {
                                return false;
                            }
                        }
                    } else {
                        Set<String> mems = map.get(dim);
                        if (mems != null) {
                            Optional<String> memOp = mems.stream().findFirst();
                            if (memOp.isPresent() && !memOp.get().equals(memNum)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public static boolean canEditExtData(IOutline outline, Map<String, String[]> dimFilter) {
        // For the intercompany-only execute type, editing is allowed without any scope comparison.
        if (BizRuleExecuteTypeEnum.INTR_ONLY == outline.getBuiltin().getArgs().get("executeType")) {
            return true;
        }
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        for (Map.Entry<String, Pair<Long, String>> entry : scopeItems.entrySet()) {
            String dim = entry.getKey();
            String memNum = entry.getValue().p2;
            if (dim.equals(SysDimensionEnum.Entity.getNumber())) {
                String newNum = memNum.contains("_") ? memNum.split("_")[1] : memNum;
                String[] entity = dimFilter.get(SysDimensionEnum.Entity.getNumber());
                // Only single-value filters restrict editing; a dimension absent from dimFilter or
                // given several members never causes a false result.
                if (entity != null && entity.length == 1) {
                    String tar = entity[0].contains("_") ? entity[0].split("_")[1] : entity[0];
                    if (!newNum.equals(tar)) {
                        return false;
                    }
                }
            } else if (dim.equals(SysDimensionEnum.Process.getNumber())) {
                String newNum = switchProcess(memNum);
                String[] process = dimFilter.get(SysDimensionEnum.Process.getNumber());
                if (process != null && process.length == 1) {
                    if (!switchProcess(process[0]).equals(newNum)) {
                        return false;
                    }
                }
            } else {
                String[] mems = dimFilter.get(dim);
                if (mems != null && mems.length == 1) {
                    if (!memNum.equals(mems[0])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Maps EIRpt to IRpt and ERAdj to RAdj and returns any other value unchanged, so process
     * members can be compared in the same form.
     */
    public static String switchProcess(String process) {
        String res = process;
        if ("EIRpt".equals(process)) {
            res = "IRpt";
        } else if ("ERAdj".equals(process)) {
            res = "RAdj";
        }
        return res;
    }

    public static boolean isOpenVersion(String modelNum, long scenario, long year, long period) {
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        // Version control applies only when the model's CM060 parameter is on and scenario, year
        // and period ids are all non-zero; the parameter is read before the ids are checked.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM060") && scenario != 0 && year != 0 && period != 0) {
            return true;
        }
        return false;
    }

    /**
     * Without open versioning every member is treated as valid. Otherwise the member must have a
     * version-valid intercompany node whose parent number is ICEntity.
     */
    public static boolean isValidIC(String modelNum, long scenario, long year, long period, String entityNum) {
        MemberReader.findModelIdByNum(modelNum);
        if (isOpenVersion(modelNum, scenario, year, period)) {
            VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
            IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, entityNum);
            return icNode != IDNumberTreeNode.NotFoundTreeNode && icNode.getParent() != null && "ICEntity".equals(icNode.getParent().getNumber());
        }
        return true;
    }

    /**
     * Looks up the member in the intercompany tree and expands it by range under the given
     * version. Each match is wrapped as a ScriptMember that keeps the input member's dimension.
     */
    public static ScriptMember[] validICByScope(ScriptMember member, long scenario, long year, long period, int range) {
        String modelNum = member.getOutline().getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        IDNumberTreeNode icNode = MemberReader.findMemberById(modelNum, "bcm_icmembertree", member.getId());
        MembBaseItem item = new MembBaseItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(), range, false, modelId);
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
        List<ScriptMember> members = new ArrayList<>(10);
        item.matchItem4Ic(param, ic -> members.add(ScriptMember.create(ic.getNumber(), member.getDimension(), ic.getId())));
        return members.toArray(new ScriptMember[0]);
    }

    /**
     * Returns the parent of the version-valid intercompany node, or null when the node is not
     * found or has no parent.
     */
    public static ScriptMember validParent(ScriptMember member, long scenario, long year, long period) {
        String modelNum = member.getOutline().getModelNum();
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
        IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, member.getNumber());
        if (icNode != IDNumberTreeNode.NotFoundTreeNode && icNode.getParent() != null) {
            return ScriptMember.create(icNode.getParent().getNumber(), member.getDimension(), icNode.getParent().getId());
        }
        return null;
    }

    /**
     * Splits the member's long number on "!" and tests every segment except the last, which is the
     * member itself. For example, with long number ICEntity!G1!C1, parent G1 returns true and
     * parent C1 returns false.
     */
    public static boolean isValidBase(String modelNum, long scenario, long year, long period, String icNum, String parent) {

        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
        IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, icNum);
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), parent);
        if (icNode != IDNumberTreeNode.NotFoundTreeNode && parentNode != IDNumberTreeNode.NotFoundTreeNode) {
            String[] parents = icNode.getLongNumber().split("!");
            for (int i = 0; i < parents.length - 1; i++) {
                if (parents[i].equals(parentNode.getNumber())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static boolean isValidDescendant(String modelNum, long scenario, long year, long period, String icNum,
        String parent) {
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
        IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, icNum);
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), parent);
        if (icNode != IDNumberTreeNode.NotFoundTreeNode && parentNode != IDNumberTreeNode.NotFoundTreeNode) {
            // getAllChildren collects nodes below the parent, and a match needs equal, non-null
            // ids.
            return parentNode.getAllChildren(4).stream().anyMatch(c -> c.getId() != null && icNode.getId() != null && Objects.equals(c.getId(), icNode.getId()));
        }
        return false;
    }

    public static boolean isValidHierarchy(String modelNum, long scenario, long year, long period, String icNum,
        String parent) {
        // Also true when the member is the parent itself.
        return isValidDescendant(modelNum, scenario, year, period, icNum, parent) || parent.equals(icNum);
    }

    /**
     * Unlike isValidDescendant, only the parent's direct children are checked.
     */
    public static boolean isValidChild(String modelNum, long scenario, long year, long period, String icNum, String parent) {
        VersionParam param = new VersionParam(MemberReader.findModelIdByNum(modelNum), scenario, year, period);
        IDNumberTreeNode icNode = ICVersionServiceHelper.getValidIC(param, icNum);
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), parent);
        if (icNode != IDNumberTreeNode.NotFoundTreeNode && parentNode != IDNumberTreeNode.NotFoundTreeNode) {
            return parentNode.getChildren().stream().anyMatch(c -> c.getId() != null && icNode.getId() != null && Objects.equals(c.getId(), icNode.getId()));
        }
        return false;
    }

    /**
     * Every saved row's last value is taken as its audit trail and must be a leaf member. For a
     * non-leaf entity, the further rule that every row's audit trail is CWP applies only when the
     * merge source is not CSTE and the group object takes part in merging.
     */
    public static void validCanMergeOrgEditData(IOutline outline, SaveCommand saveCommand) {
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(outline.getModelNum(), outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1);
        boolean isLeaf = treeNode.isLeaf();
        if (!isLeaf) {
            for (Object[] values : saveCommand.getAllValues()) {
                checkATIsLeaf(saveCommand.getModelNum(), values[values.length - 1]);
            }
            // The query variant checks merge participation before CSTE. A row reaches the CWP loop
            // only when both checks pass, so the order changes which lookup runs first but not the
            // outcome.
            if (isCSTE(outline)) {
                return;
            }
            DynamicObject dy = saveCommand.getGroupObject();
            if (!dy.getBoolean("isparticipmerge")) {
                return;
            }
            for (Object[] values : saveCommand.getAllValues()) {
                if (!"CWP".equals(values[values.length - 1])) {
                    throw new BizRuleException(ResManager.loadKDString("合并数据来源为“报表汇总”的组织不允许在非CWP上修改“参与合并”的拓展维模型数据。", "ScriptBuiltinExtHelper_53", "fi-bcm-business"));
                }
            }
        } else {
            for (Object[] values : saveCommand.getAllValues()) {
                checkATIsLeaf(saveCommand.getModelNum(), values[values.length - 1]);
            }
        }
    }

    /**
     * Checks the AuditTrail column of each row in the same way as the save path: the CWP check
     * runs only when the source is not CSTE and the group takes part in merging.
     */
    public static void validCanMergeOrgEditData(IOutline outline, EDResultSet edRs, QueryCommand queryCommand) {
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(outline.getModelNum(), outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1);
        boolean isLeaf = treeNode.isLeaf();
        if (!isLeaf) {
            for (EDRow row : edRs.getRows()) {
                // The audit trail value is found by the column name AuditTrail in each row's
                // metadata, not by position.
                Object atNum = row.getValue(row.getMetaData().getColIndex("AuditTrail"));
                checkATIsLeaf(queryCommand.getModelNum(), atNum);
            }
            if (!queryCommand.getGroupObject().getBoolean("isparticipmerge")) {
                return;
            }
            if (isCSTE(outline)) {
                return;
            }
            for (EDRow row : edRs.getRows()) {
                if (!"CWP".equals(row.getValue(row.getMetaData().getColIndex("AuditTrail")))) {
                    throw new BizRuleException(ResManager.loadKDString("合并数据来源为“报表汇总”的组织不允许在非CWP上修改“参与合并”的拓展维模型数据。", "ScriptBuiltinExtHelper_53", "fi-bcm-business"));
                }
            }
        } else {
            for (EDRow row : edRs.getRows()) {
                Object atNum = row.getValue(row.getMetaData().getColIndex("AuditTrail"));
                checkATIsLeaf(queryCommand.getModelNum(), atNum);
            }

        }
    }

    private static void checkATIsLeaf(String modelNum, Object atNum) {
        // A null audit trail is looked up as an empty number. The check passes only for a member
        // that is found and is a leaf; any other case throws BizRuleException.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.AuditTrail.getNumber(), atNum == null ? "" : atNum.toString());
        if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()) {
            return;
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("审计线索%s为非明细成员不能新增和修改数据。", "ScriptBuiltinExtHelper_55", "fi-bcm-business"), node.getNumber()));
    }

    /**
     * Asks MergeControlHelper for the merge source of the scope's scenario, year, period and
     * entity ids; the scope must contain all four.
     */
    private static boolean isCSTE(IOutline outline) {
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        if (MergeDataSourceEnum.CSTE == MergeControlHelper.getMergeSource(modelId, scopeItems.get(PresetConstant.SCENE_DIM).p1, scopeItems.get(PresetConstant.FY_DIM).p1, scopeItems.get(PresetConstant.PERIOD_DIM).p1,
            scopeItems.get(PresetConstant.ENTITY_DIM).p1)) {
            return true;
        }
        return false;
    }

    /**
     * True when any of the seven listed system dimensions filters on more than one value; other
     * dimensions and a null scope give false.
     */
    public static boolean isXDMScopeMultiDim(XDMScopeInfo scopeInfo) {
        if (scopeInfo != null) {
            Collection<XDMDimensionFilterItem> filters = scopeInfo.getXdmFilters();
            if (!filters.isEmpty()) {
                for (XDMDimensionFilterItem filter : filters) {
                    final String name = filter.getName();
                    if ((("Entity".equals(name) || "Scenario".equals(name) || "Year".equals(name)
                            || "Period".equals(name) || "Currency".equals(name) || "Process".equals(name)
                            || "AuditTrail".equals(name)) && filter.getValues().size() > 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Filters on process, audit trail, entity, scenario, year and period are all required,
     * otherwise "params error" is thrown, and only the first value of each is used. Two leaf
     * members with no merge participation give false. With participation, needSum is true only for
     * a non-leaf entity whose merge source is not CSTE and whose audit trail is not CWP. A
     * non-leaf process or audit trail gives true.
     */
    public static void updateQueryCommandNeedSum(QueryCommand queryCommand) {
        Map<String, String[]> dimFilter = queryCommand.getDimFilter();
        if (dimFilter.get(DimTypesEnum.PROCESS.getNumber()) != null && dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null
                && dimFilter.get(DimTypesEnum.ENTITY.getNumber()) != null && dimFilter.get(DimTypesEnum.SCENARIO.getNumber()) != null
                && dimFilter.get(DimTypesEnum.YEAR.getNumber()) != null && dimFilter.get(DimTypesEnum.PERIOD.getNumber()) != null) {
            String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
            String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
            String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];
            String sceneValue = dimFilter.get(DimTypesEnum.SCENARIO.getNumber())[0];
            String yearValue = dimFilter.get(DimTypesEnum.YEAR.getNumber())[0];
            String periodValue = dimFilter.get(DimTypesEnum.PERIOD.getNumber())[0];
            IDNumberTreeNode entityNode;
            // A non-zero main org id selects the entity directly. Otherwise the entity number is
            // built as parent_org, using the command's parent org or the parent base number looked
            // up for the org.
            if (queryCommand.getMainOrgId() != 0) {
                entityNode = MemberReader.findEntityMemberById(queryCommand.getModelId(), queryCommand.getMainOrgId());
            } else {
                String orgNumber;
                if (queryCommand.getParentOrg() != null) {
                    orgNumber = queryCommand.getParentOrg() + "_" + orgValue;
                } else {
                    String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(queryCommand.getModelNum(), orgValue);
                    orgNumber = parentOrgBaseNumber + "_" + orgValue;
                }
                entityNode = MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
            }
            // When the thread cache holds the datamodel + "neeSum" key, needSum is left as it is.
            // The key is removed right after in either case, so it affects only this one call.
            if (ThreadCache.get(queryCommand.getDatamodel() + "neeSum") == null) {
                if (MemberReader.findProcessMemberByNum(queryCommand.getModelNum(), processValue).isLeaf()
                        && MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimEntityNumEnum.AUDITTRIAL.getNumber(), atValue).isLeaf()) {
                    if (!queryCommand.getGroupObject().getBoolean("isparticipmerge")) {
                        queryCommand.setNeedSum(false);
                    } else {
                        // For example, a participating group with a non-leaf entity, non-CSTE
                        // source and audit trail EJE needs summing, while the same case with CWP
                        // does not.
                        queryCommand.setNeedSum(!entityNode.isLeaf() && MergeDataSourceEnum.CSTE != MergeControlHelper.getMergeSource(queryCommand.getModelId()
                                , MemberReader.findScenaMemberByNum(queryCommand.getModelNum(), sceneValue).getId()
                                , MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimTypesEnum.YEAR.getNumber(), yearValue).getId()
                                , MemberReader.findMemberByNumber(queryCommand.getModelNum(), DimTypesEnum.PERIOD.getNumber(), periodValue).getId()
                                , entityNode.getId()) && !"CWP".equals(atValue));
                    }
                } else {
                    queryCommand.setNeedSum(true);
                }
            }
            ThreadCache.remove(queryCommand.getDatamodel() + "neeSum");
        } else {
            throw new BizRuleException("params error");
        }
    }
}
