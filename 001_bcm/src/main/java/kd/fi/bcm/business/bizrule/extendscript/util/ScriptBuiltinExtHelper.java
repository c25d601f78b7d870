/*
 * Static facade for business-rule extension scripts: most methods look up the function service for
 * the given outline through BizRuleExtServiceStrategyFactory and pass their arguments on
 * unchanged, so what they do depends on the service chosen for that outline. A few methods do
 * their own work instead. They parse date strings in three formats, check a query's fixed
 * dimension filter against the running rule's scope, read the execute type from the outline's
 * builtin args, and load or thread-cache the field list of an extension model. The class keeps no
 * fields of its own; the only state it touches is the per-thread cache keyed by extension model
 * id.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.service.AbstractBizRuleExtFuncService;
import kd.fi.bcm.business.bizrule.extendscript.service.BizRuleExtServiceStrategyFactory;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.ChineseUtil;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class ScriptBuiltinExtHelper {

    /**
     * The service is looked up again on each call, so every forwarding method here follows
     * whatever the factory returns for this outline at that moment.
     */
    public static ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline){
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getXDMSet(args,argsNum,outline);
    }

    private static void createConditionMap(String dimStr, Map<String,String[]> dimNumMap, Map<String,String> dimQcpMap, String modelNum) {

    }

    public static String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params){
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).xSyn(outline,args,params);
    }

    public static void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo,String[] expressions) {
        BizRuleExtServiceStrategyFactory.getFuncService(outline).xRuns(outline,node,xdmScopeInfo,expressions);
    }

    public static ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getColSumSet(outline,number,dataModelNum,xdmScopeInfo);
    }

    public static ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo,
                   ExtendsModel extendsModel, QFilter specialFilter) {
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getColSumSetResult(outline, number, xdmScopeInfo,extendsModel,specialFilter);
    }

    public static void setColValue(IOutline outline,Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap, String datamodelNum, Object value, String colNumber, XDMScopeInfo xdmScopeInfo) {
        BizRuleExtServiceStrategyFactory.getFuncService(outline).setColValue(outline,extDimensionNodeMap,datamodelNum,value,colNumber,xdmScopeInfo);
    }

    /**
     * Overload for investment data: the scope is given as investing org, invested org and
     * ownership type plus the isCustomed flag instead of an XDMScopeInfo.
     */
    public static void setColValue(IOutline outline,Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap, String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
        BizRuleExtServiceStrategyFactory.getFuncService(outline).setColValue(outline,extDimensionNodeMap,dataModelNum,value,colNumber,investOrg,investedOrg,ownType,isCustomed);
    }

    public static Date getDateByDateStr(String value, String description) throws ParseException {
        Date tempDate;
        if (ChineseUtil.hasChinese(value)) {
            // Splits on any CJK ideograph, so digits separated by ideographs with one trailing
            // ideograph give exactly three parts, because String.split drops trailing empty
            // strings. A leading ideograph gives an empty first part, which then fails in parseInt
            // with NumberFormatException.
            String[] split = value.split("[\u4e00-\u9fa5]");
            if (split.length != 3) {
                // The caller's description becomes the exception message, so callers word their
                // own error.
                throw new BizRuleException(description);
            }
            int year = Integer.parseInt(split[0]);
            // Calendar months are zero-based, so the written month is reduced by one. Calendar is
            // lenient by default, so an out-of-range month or day rolls into the next month or
            // year.
            int month = Integer.parseInt(split[1]) - 1;
            int day = Integer.parseInt(split[2]);
            Calendar calendar = Calendar.getInstance();
            // Hours, minutes and seconds are set to zero, while milliseconds keep the value taken
            // from the current time by getInstance.
            calendar.set(year, month, day, 0, 0, 0);

            tempDate = calendar.getTime();
        } else if (value.contains("/")) {
            // A new formatter is made per call; parse reads from the start of the string and
            // throws ParseException when no date can be read there.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            tempDate = simpleDateFormat.parse(value);
        } else {
            // Strings with a T separator are first rewritten by parseUTC, then go through the same
            // parseDate as the plain case.
            if (value.contains("T")) {
                value = DateTimeUtils.parseUTC(value);
            }
            tempDate = DateTimeUtils.parseDate(value);
        }
        return tempDate;
    }

    /**
     * The returned SaveCommand comes from the service; oldSaveCommand is passed in so the service
     * can build on it.
     */
    public static SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers, Object[] values) {
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).insertRow(outline,datamodelNum,oldSaveCommand,colNumbers,values);
    }

    public static void copy(IOutline outline, String dataModelNum,  String tarATCode, String ctxDimStr, SaveCommand oldSaveCommand){
        BizRuleExtServiceStrategyFactory.getFuncService(outline).copy(outline,dataModelNum,tarATCode,ctxDimStr,oldSaveCommand);
    }

    /**
     * Investment overload: rows are added to the given saveCommands list rather than returned,
     * with the scope given as org pair and ownership type.
     */
    public static void insertRow(IOutline outline, String dataModelNum,  List<InvEDSaveComInfo> saveCommands, String investOrg, String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed) {
        BizRuleExtServiceStrategyFactory.getFuncService(outline).insertRow(outline,dataModelNum,saveCommands,investOrg,investedOrg,ownType,columns,values,isCustomed);
    }

    public static void save(IOutline outline, SaveCommand saveCommand){
        BizRuleExtServiceStrategyFactory.getFuncService(outline).save(outline,saveCommand);
    }

    public static void save(IOutline outline, List<InvEDSaveComInfo> saveCommand){
        BizRuleExtServiceStrategyFactory.getFuncService(outline).save(outline,saveCommand);
    }

    /**
     * colNumbers, values and count are passed through as received; how they map to rows is decided
     * by the service.
     */
    public static void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId, String colNumbers, Object[] values, int count) {
        BizRuleExtServiceStrategyFactory.getFuncService(outline).batchInsertRows(outline,datamodelNum,datamodelId,extGroupId,colNumbers,values,count);
    }

    public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        BizRuleExtServiceStrategyFactory.getFuncService(outline).delRows(outline,datamodelNum,xdmScopeInfo);
    }

    public static void delRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
        BizRuleExtServiceStrategyFactory.getFuncService(outline).delRows(outline,dataModelNum,investOrg,investedOrg,ownType,isCustomed);
    }

    public static BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getColSum(outline,number,dataModelNum,xdmScopeInfo);
    }

    /**
     * Builds an AbstractBizRuleExtFuncService directly instead of asking the factory, so this
     * overload needs no outline and works from the cube number, params and scopes alone.
     */
    public static BigDecimal getColSum(String cube, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        return new AbstractBizRuleExtFuncService().getColSum(cube,dataModel,fieldNumber,params,dimScope,extScope);
    }

    public static WhenFilterItem when(IOutline outline, Object[] args) {
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).when(outline,args);
    }

    /**
     * Builds an outline from the cube's OLAP connection. Each param pair is copied into the common
     * params before the ComputingContext is built from them. The outline must exist before the
     * context, because the context takes the outline.
     */
    private static IOutline transferToOutline(String cube, Map<String, Pair<Long, String>> params){
        OlapConnection olapConnection = RuleExecuteServiceHelper.getOlapConnection(cube);
        Outline outline = new Outline(olapConnection);
        BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
        params.forEach((k,v)->bizRuleExecParam.addCommonParamPair(k,v));
        outline.setComputingContext(new ComputingContext(olapConnection,outline,bizRuleExecParam.getCommonParam()));
        return outline;
    }

    public static Object[] getColValue(IOutline outline,long id, String number, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getColValue(outline,id, number,datamodelNum,xdmScopeInfo);
    }

    public static Object getColValue(IOutline outline, long id, String number, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String,String> dimMap) {
        return BizRuleExtServiceStrategyFactory.getFuncService(outline).getColValue(outline,id, number,dataModelNum,investOrg,investedOrg,ownType,isCustomed,dimMap);
    }
    /**
     * 复制数据
     */
    public static void xCopy(IOutline outline, Object[] args) {
        BizRuleExtServiceStrategyFactory.getFuncService(outline).xCopy(outline,args);
    }

    /**
     * True only when dimNum is the entity dimension type number and the rule runs as INTR_ONLY.
     */
    public static boolean isEntityDimAndIntrOnly(String dimNum, IOutline outline) {
        return DimTypesEnum.ENTITY.getNumber().equals(dimNum) && isIntrOnlyExectype(outline);
    }

    public static boolean isIntrOnlyExectype(IOutline outline) {
        // Enum constants are singletons, so == is enough here; a null executeType value compares
        // unequal and gives false.
        return BizRuleExecuteTypeEnum.INTR_ONLY == outline.getBuiltin().getArgs().get("executeType");
    }

    /**
     * 判断 传入 queryCommand 上下文环境 与 当前规则执行 上下文环境 是否一致
     * 如果不一致 则不能执行修改（set）操作
     */
    public static boolean checkIsSameContext(QueryCommand queryCommand) {
        // The scope items are taken from the query's own outline and compared against its
        // dimension filter.
        ComputingContext context = queryCommand.getOutline().getComputingContext();
        Map<String, Pair<Long, String>> scopeItems = context.getScopeItems();
        Map<String, String[]> fixDims = queryCommand.getDimFilter();
        // With no dimension filter, nothing is fixed by the query, so it always counts as the same
        // context.
        if (fixDims != null) {
            for (Map.Entry<String, Pair<Long, String>> entry : scopeItems.entrySet()) {
                String dim = entry.getKey();
                String val = entry.getValue().p2;
                if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
                    // For an entity value holding an underscore, only the part after the first
                    // underscore is compared. For example, "A_B" and "A_B_C" both give "B".
                    if (val.contains("_")) {
                        val = val.split("_")[1];
                    }
                }
                // A dimension of the rule scope that is absent from the query filter is not fixed
                // by the query, so it cannot conflict.
                String[] curs = fixDims.get(dim);
                // Only a filter holding exactly one member can conflict; filters with several
                // members, or an empty array, are accepted without comparison.
                if (curs != null && curs.length == 1 && !val.equals(curs[0])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取节点
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        // Loads the field rows of the extension model by its id, ordered by sequence and then by
        // extfield number, so callers see a stable order.
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield",
                "id,extmodelid,extfield,synsetting,sequence",
                new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), "sequence,extfield.number");
        // The loaded array is wrapped in a new list, and its order is kept.
        return Arrays.stream(extmodelfield).collect(Collectors.toList());
    }

    public static List<String> getExtModelAllFieldNums(long extModelId) {
        // Cached per thread under a key holding the model id. The first call in a thread builds
        // the list of field numbers from ExtendsModel, and later calls in that thread can get the
        // cached list back. The raw List cast is unchecked, so the cached value must be a list of
        // strings.
        return (List) ThreadCache.get("getExtModelAllFieldNums" + extModelId, () -> new ExtendsModel(extModelId).getFieldEntry().stream().map(f -> f.get("number").toString()).collect(Collectors.toList()));
    }

    public static String getExtModelAllFieldNumStr(long extModelId) {
        // Joins the cached field numbers with commas; a model with no fields gives an empty
        // string.
        return String.join(",", getExtModelAllFieldNums(extModelId));
    }
}
