/*
 * Serves the extended-data functions of business-rule scripts: it reads, sums, computes on,
 * writes, copies and deletes rows of an extended data model within the current computing context.
 * Reads turn an XDMScopeInfo into two parts: member maps (dimNumMap / dimQcpMap) for context
 * dimensions and AuditTrail, and a QFilter on mapped extension columns for everything else. The
 * maps are then completed from the outline's scope items and passed to ExtendService or
 * ExtDataServiceHelper. Writes check the edit right and model state, convert each value to its
 * column type, and build SaveCommands that insert or update by a unique-field key. xSyn turns
 * getColSumSet results into target-dimension expressions and replaces the matching synchronization
 * logs. ThreadCache keeps per-thread query results, flags and enum lookups between script calls.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MethodParamsValidator;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;
import java.math.BigDecimal;
import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.StringJoiner;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import org.apache.commons.collections.CollectionUtils;
import java.math.RoundingMode;
import java.text.ParseException;
import kd.bos.script.jsengine.KRuntimeException;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import org.apache.commons.lang3.time.DateUtils;
import com.google.common.collect.Lists;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.util.ChineseUtil;
import java.util.Iterator;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.computing.util.ExpCommonValidateUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.FiBcmErrorCode;

/**
 * Implements IBizRuleExtFuncService for non-equity extended models. isIntrOnlyExectype returns
 * false here. When a subclass returns true instead, getSaveCommand accepts the Entity dimension as
 * input, flags each SaveCommand for internal trade and takes the paper template id from the
 * builtin arguments. The investment-specific overloads further down have empty bodies or return
 * null in this class.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractBizRuleExtFuncService.class);
    private static final String IN = "in";
    private static final String NOTIN = "not in";
    private static final String NOTLIKE = "not like";
    private static final String LIKE = "like";

    @Override
    public ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline) {
        // checkAndReturnParamType turns the argument shape into an index from 0 to 7, and the
        // switch reads args by that index. 0 is a model code and a dimension string; 1 is a model
        // code and a scope; 2 and 3 add an order field, with 'D' as the default direction or an
        // explicit 'A'/'D'; 4 and 5 are the same but take the model code from the scope; 6 is a
        // model code only; 7 is a scope only.
        int type = MethodParamsValidator.checkAndReturnParamType("getXDMSet", args);
        ExtendsModel extendsModel = null;
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        XDMScopeInfo xdmScopeInfo = null;
        QFilter qf = null;
        // An empty orderBy makes getQueryCommand skip sorting. orderType is read only when orderBy
        // is set.
        String orderBy = "";
        String orderType = "";
        String dimStr = "";
        switch (type) {
            case 0:
                extendsModel = ExtendService.existExtendModel((String) args[0], outline.getModelNum());
                dimStr = (String) args[1];
                break;
            case 1:
                extendsModel = ExtendService.existExtendModel((String) args[0], outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                break;
            case 2:
                extendsModel = ExtendService.existExtendModel((String) args[0], outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                orderBy = (String) args[2];
                orderType = "D";
                break;
            case 3:
                extendsModel = ExtendService.existExtendModel((String) args[0], outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                orderBy = (String) args[2];
                orderType = (String) args[3];
                // Only 'A' and 'D' are accepted as the explicit direction. getQueryCommand maps
                // 'A' to ascending and every other value to descending.
                if (!"A".equals(orderType) && !"D".equals(orderType)) {
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business"));
                }
                break;
            case 4:
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(), outline.getModelNum());
                orderBy = (String) args[1];
                orderType = "D";
                break;
            case 5:
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(), outline.getModelNum());
                orderBy = (String) args[1];
                orderType = (String) args[2];
                if (!"A".equals(orderType) && !"D".equals(orderType)) {
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business"));
                }
                break;
            case 6:
                extendsModel = ExtendService.existExtendModel((String) args[0], outline.getModelNum());
                break;
            case 7:
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(), outline.getModelNum());
                break;
            default:
                break;
        }
        // Checked after the switch, so the default branch and any model code that does not resolve
        // both end here with the invalid-model error.
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数中指定的拓展数据模型编码无效。", "ScriptBuiltinExtHelper_2", "fi-bcm-business"));
        }

        // Models of the equity group type are refused by this method before any query is built.
        if (ExtendDimGroupType.getEnumByIndex(extendsModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptBuiltinExtHelper_52", "fi-bcm-business"), "getXDMSet"));
        }
        // For types 0 and 6, xdmScopeInfo is still null when it reaches this check and the next
        // branch.
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
        }
        // Scope-based types validate the scope against the model. addXdmScopeFilter then splits it
        // into the member maps and the returned field QFilter. Types 0 and 6 instead parse dimStr
        // into one member per dimension with condition 'in' and leave qf null. For type 6, dimStr
        // is still the empty string.
        if (type != 0 && type != 6) {
            checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
            qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        } else {
            Map<String, String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);

            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                dimNumMap.put(entry.getKey(), new String[]{entry.getValue()});
                dimQcpMap.put(entry.getKey(), "in");
            }
        }

        // getQueryCommand fills every dimension the caller left open from the context, using
        // AuditTrail 'ATTotal' as the default, and adds the sort. The rows are returned together
        // with their command and model, so later calls on the result set can reuse both.
        QueryCommand queryCommand = getQueryCommand(outline, extendsModel, qf, orderBy, orderType, dimNumMap, dimQcpMap);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);
    }

    private QueryCommand getQueryCommand(IOutline outline, ExtendsModel extendsModel, QFilter qf, String orderBy, String orderType, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // A non-empty result from checkDim names a requested dimension that the model lacks. The
        // call fails so that the query never filters on a column that does not exist.
        String dim = ExtendService.checkDim(extendsModel, dimNumMap.keySet());
        if (StringUtils.isNotEmpty(dim)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s 拓展数据模型不包含%2$s维度字段。", "ScriptBuiltinExtHelper_4", "fi-bcm-business"), extendsModel.getNumber(), dim));
        }
        // Must run before ExtendService.getQueryCommand because it completes dimNumMap and
        // dimQcpMap in place. The command is built from whatever the maps hold at this point.
        getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        QueryCommand queryCommand = ExtendService.getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, qf);
        if (StringUtils.isNotEmpty(orderBy)) {
            List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
            // The sort field must be an extension field whose mapped column contains 'numext'.
            // Text, date and dimension fields are rejected. orderBy is trimmed for this match, but
            // SortInfo below receives it untrimmed.
            Optional<ExtFieldEntry> first = extFieldEntry.stream().filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(orderBy.trim())
                    && fieldEntry.getExtField().getMapped().contains("numext")).findFirst();
            if (!first.isPresent()) {
                throw new BizRuleException(ResManager.loadKDString("getXDMSet只能指定数据类型是默认、货币、数值或比例作为排序字段。", "ScriptBuiltinExtHelper_41", "fi-bcm-business"));
            }

            EDSortInfo esi = new EDSortInfo();
            // 'A' sorts ascending. Every other value, including the 'D' default from types 2 and
            // 4, sorts descending.
            SortInfo sortInfo = new SortInfo(orderBy, orderType.equals("A") ? SortInfo.SortType.ASC : SortInfo.SortType.DESC);
            esi.setSortInfos(Collections.singletonList(sortInfo));
            queryCommand.setSortInfo(esi);
            queryCommand.setSortInfo(esi);
        }
        return queryCommand;
    }

    /**
     * Returns a map from extended model number to the result columns that are model dimensions,
     * with Entity left out. Each model is computed once, even if several result sets share it.
     * addExpressions uses these lists to fill dimensions that a target string does not name.
     */
    private Map<String, List<String>> getExtendModelDimNums(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers) {
        Map<String, List<String>> extendModelDimNumMap = new HashMap<>(16);
        for (ExtendResultSet extendResultSet : extendResultSetList) {
            String extendModel = extendResultSet.getExtendsModel().getNumber();
            if (!extendModelDimNumMap.containsKey(extendModel)) {
                List<String> extendModelDimNums = new ArrayList<>(10);
                List<EDColumn> colMetaData = extendResultSet.getEdResultSet().getMetaData().getColMetaDatas();
                for (EDColumn edColumn : colMetaData) {
                    if (dimNumbers.contains(edColumn.getMdName()) && !DimTypesEnum.ENTITY.getNumber().equals(edColumn.getMdName())) {
                        extendModelDimNums.add(edColumn.getMdName());
                    }
                }
                extendModelDimNumMap.put(extendModel, extendModelDimNums);
            }
        }
        return extendModelDimNumMap;
    }

    /**
     * Pairs result set i with target map i. Each summed row of a getColSumSet result becomes one
     * expression 'dim@member,...=sum' and one sync log. expressions and deleteDimStrList are
     * filled in place, and the logs are returned. If any query command needs summing, the method
     * returns an empty list at once and adds no expressions for any pair.
     */
    private List<DynamicObject> addExpressions(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers, Map<String, List<String>> extendModelDimMap, List<Map<String, String>> dimNumMapList, List<String> expressions, IOutline outline, Map<String, Object> args, List<String> deleteDimStrList) {
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();

        // The rule id from the script arguments becomes the bizrule reference of every log built
        // below.
        Object ruleId = args.get("ruleid");

        List<DynamicObject> logs = new LinkedList<>();
        if (extendResultSetList.stream().anyMatch(re -> re.getQueryCommand().isNeedSum())) {
            return logs;
        }
        IntStream.range(0, extendResultSetList.size()).forEach(ind -> {
            int count = 0;
            ExtendResultSet extendResultSet = extendResultSetList.get(ind);
            Map<String, String> dimNumMap = dimNumMapList.get(ind);
            String extendModelNum = extendResultSet.getExtendsModel().getNumber();
            Map<Long, DynamicObject> entityMap = new HashMap<>(16);
            // Collects every source pk id behind every summed row, so that the detail rows'
            // dimension columns can be loaded in one query per result set.
            List<Long> ids = new ArrayList<>(10);
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                ids.addAll(((ExtendRow) row).getPkIds());
            }
            // Common-group models keep detail rows in bcm_extenddata and all other groups in
            // bcm_extenddata_bus. addSynLog makes the same choice between the data and databus
            // links.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet.getExtendsModel().getExtendsGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            String dimFields = "process,scenario,year,period,entity,currency,audittrail";
            DynamicObjectCollection dyns = QueryServiceHelper.query(extendEntity, "id,org," + dimFields, new QFilter("id", "in", ids).toArray());
            for (DynamicObject dyn : dyns) {
                entityMap.put(dyn.getLong("id"), dyn);
            }
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                List<Long> pkIds = ((ExtendRow) row).getPkIds();
                // A summed row is skipped when any of its source ids is missing from the detail
                // query. Every log entry can then look up its detail row in entityMap.
                List<Long> filterPkIds = pkIds.stream().filter(m -> entityMap.containsKey(m)).collect(Collectors.toList());
                if (filterPkIds.size() != pkIds.size()) {
                    continue;
                }
                // Starts from the caller's target dimensions. Row values only fill dimensions the
                // caller left out, and empty column values add nothing.
                Map<String, String> templateMap = new HashMap<>(dimNumMap);
                StringBuilder sb = new StringBuilder();
                List<Object> values = row.getValues();
                for (String dim : extendModelDimMap.get(extendModelNum)) {
                    if (!templateMap.containsKey(dim)) {
                        int colIndex = row.getMetaData().getColIndex(dim);
                        String colValue = (String) values.get(colIndex);
                        if (StringUtils.isNotEmpty(colValue)) {
                            templateMap.put(dim, colValue);
                        }
                    }
                }

                // Runs only for the first written row of each result set, and only when the
                // template size differs from dimNumbers.size() minus 6. In that case every model
                // dimension must be either a context scope item or a key of the template, or the
                // call fails.
                if (dimNumbers.size() - 6 != templateMap.size() && 0 == count) {
                    Set<String> targetNames = templateMap.keySet();
                    dimNumbers.forEach(dimNumber -> {
                        if (!scopeItems.containsKey(dimNumber) && !targetNames.contains(dimNumber)) {
                            throw new BizRuleException(ResManager.loadKDString("目标维度组合缺失维度。", "ScriptBuiltinExtHelper_11", "fi-bcm-business"));
                        }
                    });
                }
                // Joins the entries as key@value, separated by commas, in HashMap order. For
                // example, {Account=1001, Currency=CNY} gives 'Account@1001,Currency@CNY' (the
                // order may vary), and the step below appends '=sum', e.g. '=250'.
                int i = 0;
                for (Map.Entry<String, String> entry : templateMap.entrySet()) {
                    sb.append(entry.getKey()).append("@").append(entry.getValue());
                    if (i < templateMap.size() - 1) {
                        sb.append(",");
                    }
                    i++;
                }

                // The summed field number is needed to find the total column. An empty value stops
                // the whole xSyn call before anything is saved.
                if (StringUtils.isEmpty(extendResultSet.getColSumSetNumber())) {
                    throw new BizRuleException(ResManager.loadKDString("缺少合计字段。", "ScriptBuiltinExtHelper_12", "fi-bcm-business"));
                }
                int colIndex = row.getMetaData().getColIndex(extendResultSet.getColSumSetNumber());
                // If the summed column is not in the metadata, the expression gets no '=value'
                // part, but it is still added and logged.
                if (colIndex > -1) {
                    sb.append("=").append(values.get(colIndex));
                }
                expressions.add(sb.toString());
                count++;
                // count only gates the completeness check above. Each emitted row also gets one
                // log object with one entry per source detail row.
                addSynLog(templateMap, extendResultSet, (ExtendRow) row, ruleId, scopeItems, deleteDimStrList, logs, entityMap);
            }
        });
        return logs;
    }

    /**
     * Builds one bcm_extendsynlog object for a summed row. The header holds the model, rule,
     * extended model, full dimension string, summed field, creator and time. There is one entry
     * per source pk id, carrying that detail row's member ids, its amount, its position and a link
     * to the detail record. Both the log and its dimension string go into the caller's lists.
     */
    private void addSynLog(Map<String, String> targetDimMap, ExtendResultSet extendResultSet,
                           ExtendRow row, Object ruleId, Map<String, Pair<Long, String>> scopeItems, List<String> deleteDimStrList,
                           List<DynamicObject> logs, Map<Long, DynamicObject> entityMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_extendsynlog");
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        long modelId = extendsModel.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        Long bizRuleId = LongUtil.toLong(ruleId);
        long extendModelId = extendsModel.getId();
        // The dimension string covers every model dimension, and context members take priority
        // over target members (see getTotalDimStr).
        String targetDimsStr = getTotalDimStr(targetDimMap, modelId, scopeItems);
        Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(extendResultSet.getColSumSetNumber())).findFirst();
        // If the summed field is not an extension field of the model, no log is built. The
        // expression for the row has already been added by the caller.
        if (!optional.isPresent()) {
            return;
        }

        long extendFieldId = optional.get().getExtField().getId();
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        String dimFields = "process,scenario,year,period,entity,currency,audittrail";
        // These seven dimension columns were loaded for each detail row in addExpressions, so
        // entity.getString(dim) reads a member number.
        String[] dims = dimFields.split(",");

        List<Long> pkIds = row.getPkIds();
        List<String> moneys = row.getMoneys();
        int index = 0;
        // pkIds and moneys are parallel lists filled together in getColSumSetResult, so index
        // picks the amount of the same detail row; seq records that position.
        for (Long pkId : pkIds) {
            DynamicObject object = new DynamicObject(entryEntity.getDynamicObjectType());
            IDNumberTreeNode mem;
            // Always found here, because addExpressions skipped every summed row whose ids were
            // not all loaded into entityMap.
            DynamicObject entity = entityMap.get(pkId);

            for (String dim : dims) {
                if ("process".equals(dim)) {
                    mem = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Process.getNumber(), entity.getString(dim));
                    // For parent-journal processes, or processes whose parent is 'EJE', the stored
                    // org is cut at the first '_' and only the part before it is looked up as the
                    // Entity member. For all other processes the whole org number is looked up.
                    if (ScriptBuiltinHelper.PARENT_JOURNAL_BPS.contains(mem.getNumber()) || (mem.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(mem.getParent().getNumber()))) {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org").split("_")[0]).getId());
                    } else {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org")).getId());
                    }
                } else {
                    // Other columns map the lowercase field name back to a dimension number
                    // through DimEntityNumEnum, then look up the member in the model.
                    mem = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.getNumberByLowercaseNumber(dim), entity.getString(dim));
                }

                // For 'process', mem is still the Process member found above, so the entry gets
                // both the org id and the process id.
                object.set(dim, mem.getId());
            }

            object.set("money", moneys.get(index));
            object.set("seq", index);

            // Links the entry to the detail record through 'data' for common-group models and
            // through 'databus' otherwise, matching the table chosen in addExpressions.
            if (ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet.getExtendsModel().getExtendsGroupType())) {
                object.set("data", pkId);
            } else {
                object.set("databus", pkId);
            }

            entryEntity.add(object);
            index++;
        }

        dynamicObject.set("model", modelId);
        dynamicObject.set("bizrule", bizRuleId);
        dynamicObject.set("extendsmodel", extendModelId);
        dynamicObject.set("dimstr", targetDimsStr);
        // The creator and creation time come from the current request and the clock when the log
        // is built, not from the detail rows.
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("extendmember", extendFieldId);
        // Collected so that xSyn can delete earlier logs with the same model and dimension string
        // before saving these.
        deleteDimStrList.add(targetDimsStr);
        logs.add(dynamicObject);
    }

    private static final int scale = 15;
    private static final String OPERATORSTR = "[+\\-*/=]";
    /**
     * Matches 's.<field>=' where the field holds no '.' or '=', e.g. "s.Account='1001'". when()
     * tries it only after WHEN_SPECIAL_PATTERN, because a field-to-field condition also matches
     * this pattern.
     */
    private static final Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");
    /**
     * Matches 's.<field>.in(...)', e.g. "s.Currency.in('CNY','USD')". Commas inside the
     * parentheses are the only commas that when() allows.
     */
    private static final Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");
    /**
     * Matches a comparison between a source field and a target field on either side, e.g. 's.A =
     * t.B' or 't.B=s.A'. when() turns it into a SpecialFilterItem.
     */
    private static final Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");
    /**
     * Conditions that addXdmScopeFilter combines with AND on the same extension field, e.g. '>' 10
     * and '<=' 20 give a range. All other conditions on a field are combined with OR.
     */
    private static final Set<String> compareConditions = Sets.newHashSet("<=", "<", ">", ">=");
    private static final int ALLOW_IN_MAX_AMOUNT = 500000;
    /**
     * System dimensions that getQFilterByWhenFilterItem lets through without a field entry in the
     * model. They are filtered through the member maps that checkDimFilter builds.
     */
    private static final Set<String> MODEL_DEFAULT_DIMS = new HashSet<>(Arrays.asList(SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Process.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber()));

    // 支持的关系运算符


    /**
     * 给定一个上下文（筛选项+目标范围），生成完整维度字符串
     * @param targetDimMap 目标维度{ 科目:1001 币种:LC }
     * @param modelId 模型id
     * @param scopeItems 上下文{ BDefault:{BCM:BDefault} PYear:{BCM:2023} }
     * @return 维度字符串，形如 维度.成员,维度.成员
     */
    private String getTotalDimStr(Map<String, String> targetDimMap, Long modelId, Map<String, Pair<Long, String>> scopeItems) {
        StringBuilder sb = new StringBuilder();
        // Walks every dimension number of the model, so the result has one 'dim.member' part per
        // dimension. A dimension found in neither map is written as 'dim.null'.
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        int i = 0;
        for(String dim : dims) {
            // dimMemberStr = BCM.BDefault
            String memberNum;
            // Context members win over target members. Process 'EIRpt' and 'ERAdj' are written as
            // 'IRpt' and 'RAdj'. For example, scope {Process:'EIRpt', Year:'FY'} with target
            // {Account:'1001'} gives 'Process.IRpt,Year.FY,Account.1001' in key-set order.
            if(scopeItems.get(dim) != null) {
                memberNum = scopeItems.get(dim).p2;
                if(DimTypesEnum.PROCESS.getNumber().equals(dim) && "EIRpt".equals(memberNum)) {
                    memberNum = "IRpt";
                } else if(DimTypesEnum.PROCESS.getNumber().equals(dim) && "ERAdj".equals(memberNum)) {
                    memberNum = "RAdj";
                }
            } else {
                memberNum = targetDimMap.get(dim);
            }

            sb.append(dim).append(".").append(memberNum);
            if(i != dims.size() - 1) {
                sb.append(",");
            }
            i++;
        }
        return sb.toString();
    }

    @Override
    public String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params) {
        // params must alternate a target dimension string and an ExtendResultSet. An empty array
        // or an odd length is rejected before anything is parsed.
        if (params.length == 0 || params.length % 2 != 0) {
            throw new BizRuleException(ResManager.loadKDString("参数必须成对出现，每个目标维度组合后面需跟随一个拓展数据getColSumSet返回的对象。",
                    "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
        } else {
            List<String> dimStrList = new LinkedList<>();
            List<ExtendResultSet> resultSetList = new LinkedList<>();
            for (Object param : params) {
                // The sum of both list sizes is the index of the current param, so even positions
                // must be Strings and odd positions ExtendResultSets. For example, (dimsA, rs1,
                // dimsB, rs2) passes, and (rs1, dimsA) fails on the first element.
                if ((dimStrList.size() + resultSetList.size()) % 2 == 0 && !(param instanceof String)
                        || (dimStrList.size() + resultSetList.size()) % 2 != 0 && !(param instanceof ExtendResultSet)) {
                    throw new BizRuleException(ResManager.loadKDString("参数必须成对出现，每个目标维度组合后面需跟随一个拓展数据getColSumSet返回的对象。",
                            "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
                }
                if ((dimStrList.size() + resultSetList.size()) % 2 == 0) {
                    dimStrList.add((String) param);
                } else {
                    resultSetList.add((ExtendResultSet) param);
                }
            }

            // The full dimension numbers of the model. They select the dimension columns of each
            // result set and drive the completeness check in addExpressions.
            Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());


            Map<String, List<String>> extendModelDimNumMap = getExtendModelDimNums(resultSetList, dimNumbers);
            // A target written with 'v(' is unwrapped by dropping its first 3 and last 2
            // characters. For example, 'v("A@1")' becomes 'A@1'. Strings without 'v(' are used as
            // they are.
            dimStrList = dimStrList.stream().map(dimStr -> dimStr.contains("v(") ? dimStr.substring(3, dimStr.length() - 2) : dimStr).collect(Collectors.toList());
            List<Map<String, String>> dimNumMap = new ArrayList<>(10);
            for (String dimStr : dimStrList) {
                dimNumMap.add(BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr));
            }

            List<String> expressions = new ArrayList<>();
            List<String> deleteDimStrList = new LinkedList<>();
            // Returns the logs to persist. expressions and deleteDimStrList are filled as side
            // effects, and the expressions are returned even when no log was built.
            List<DynamicObject> logs = addExpressions(resultSetList, dimNumbers, extendModelDimNumMap, dimNumMap, expressions, outline, args, deleteDimStrList);
            // Logs are deleted by model and dimension string before the new ones are saved, so
            // each dimension string keeps only the logs of this run. When no log was built,
            // nothing is deleted.
            if (!logs.isEmpty()) {
                QFBuilder qf = new QFBuilder("model", "=", modelId);
                qf.and("dimstr", "in", deleteDimStrList);
                DeleteServiceHelper.delete("bcm_extendsynlog", qf.toArray());
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            }

            return expressions.toArray(new String[0]);
        }
    }


    //region 构建或校验xdmScopeInfo


    /**
     * 根据拓展数据模型编码和xdmScopeInfo查询拓展数据
     * @param xDataModelNum 拓展数据模型编码
     * @param outline 上下文
     * @param defaultAudit 审计调整默认值
     */
    private ExtendResultSet getExtendModel(String xDataModelNum, IOutline outline, XDMScopeInfo xdmScopeInfo, String defaultAudit) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16); //< 维度比较符
        // 校验拓展数据模型
        ExtendsModel extendsModel = ExtendService.existExtendModel(xDataModelNum, outline.getModelNum());
        if (extendsModel == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("不存在编码为%s拓展数据模型。","AbstractBizRuleExtFuncService_1", "fi-bcm-business", new Object[0]), xDataModelNum));
        } else {
            // The order matters here. The scope is rejected for a multi-dimension background, then
            // validated against the model's fields, and only then converted into filters and
            // member maps. defaultAudit only applies when neither the scope nor the context names
            // an AuditTrail.
            if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
                throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。",
                        "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
            } else {
                checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
                QFilter qf = this.addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
                return getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, defaultAudit);
            }
        }
    }

    /**
     * Returns an ExtendResultSet that holds the command, the model and the rows, which the read
     * and write functions work on. getExtendDataSet below returns a raw DataSet instead, which
     * xRuns updates with expressions. Both complete the maps from the context before querying.
     */
    private ExtendResultSet getExtendDataModel(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
        // 补齐环境中，没配置条件的部分
        this.getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        // 查询
        return ExtendService.queryData(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }
    /**
     * The DataSet variant always uses 'ATTotal' as the AuditTrail default, because xRuns does not
     * pass its own.
     */
    private DataSet getExtendDataSet(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // 补齐环境中，没配置条件的部分
        this.getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        return ExtendService.queryDataSet(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }
    private void getQueryParams(IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
        // 用上下文中的维度成员补齐未指定的筛选
        outline.getComputingContext().getScopeItems().forEach((key, value) -> {
            // A dimension counts as unspecified when it is absent or was given with an empty
            // array. It then gets the context member's number (p2). Existing comparators are kept,
            // so a 'not in' from the scope stays 'not in'.
            if (!dimNumMap.containsKey(key) || dimNumMap.get(key).length == 0) {
                dimNumMap.put(key, new String[]{value.p2});
            }

            if (!dimQcpMap.containsKey(key)) {
                dimQcpMap.put(key, "in");
            }
        });

        // 审计调整默认值, 如果用户没有指定，再设置
        if (!dimNumMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            // Reached only when the scope did not set AuditTrail. Example: with no AuditTrail in
            // scope or context, defaultAudit 'ATTotal' gives AuditTrail in ['ATTotal'].
            dimNumMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{defaultAudit});
            dimQcpMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "in");
        }
    }

    //endregion

    /**
     * 获取拓展模型下的拓展节点
     * @param extmodel 拓展模型
     * @return 拓展字段列表
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        // Loads the model's field links from the cache, filtered by the model id and sorted by
        // sequence and then extension field number in the query. Only id and extfield are
        // selected.
        Map<Object, DynamicObject> extMap = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield",
                "id,extfield",
                new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), "sequence,extfield.number");

        return new ArrayList<>(extMap.values());
    }


    /**
     * 有拓展维的维度成员（背景维度），需要在拓展数据模型中插入一个新的筛选条件，必须要满足
     * @param extendsModel 拓展数据模型
     * @param xdmScopeInfo 拓展维查询条件
     * @param outline 上下文
     * @param dimNumMap 筛选值映射
     * @param dimQcpMap 筛选值比较模式映射
     * @return 筛选
     */
    private QFilter addXdmScopeFilter(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo, IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        Map<String, QFilter> filterMap = new HashMap<>(16); //< 单个字段(不包含比较)的筛选器, 可进行or操作
        // '1 = 1' is a neutral start, so each later condition can be ANDed without a null check. A
        // scope with no field filters therefore returns a filter that matches every row.
        QFilter qf = new QFilter("1", "=", 1); //< 最终筛选器
        // Dimension number to storage column. getQfilterByXdmFilterAndValues uses it to find the
        // column of a filter on a non-extension dimension.
        Map<String, String> memberToFieldMap = DimensionServiceHelper.getDimensionNumMapped(extendsModel.getModelId());

        // 同一字段的多个比较条件用and连接
        Map<String, QFilter> compareFilterMap = new HashMap<>(16); //< 包含比较符的拓展字段筛选

        // Dimensions fixed by the context are not turned into QFilters. Their scope values replace
        // the context member in the member maps instead.
        Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            // 属性/维度key
            String number = item.getName();

            Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(number)).findFirst();

            // 根据不同的拓展字段，格式化值的类型，和拓展数据中保持一致，否则会报错
            if(optional.isPresent()) {
                // Values of extension fields are converted to the column's type. changeValues
                // returns null for unsupported condition and type pairs, and then the item adds no
                // filter below unless it is a null check.
                values = changeValues(values, optional.get(), item.getCondition());
            }

            //区分空和非空情况进行筛选
            if ("is null".equals(item.getCondition()) || "is not null".equals(item.getCondition())) {
                Object value = null;
                FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
                if (fieldEntry != null) {
                    String mapKey;
                    // Extension fields filter on their mapped column. The else branch uses the
                    // lowercase dimension number as the column name.
                    if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                        mapKey = fieldEntry.getExtField().getMapped();
                        String dataType = fieldEntry.getExtField().getDataType();
                        if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                            value = " ";
                        } else if (dataType.equals(DataTypeEnum.ENUMTP.getOIndex())) {
                            long enumItemId = fieldEntry.getExtField().getEnumItemId();
                            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(enumItemId, "bcm_enumitem");
                            String enumDataType = object.getString("datatype");
                            if (enumDataType.equals(DataTypeEnum.CURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.PROPORTION.getOIndex())) {
                                value = 0;
                            } else if (enumDataType.equals(DataTypeEnum.UNCURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.TXT.getOIndex())) {
                                value = " "; //引用表 字符串
                            }
                        } else if (dataType.equals(DataTypeEnum.DATETP.getOIndex())){
                            value = null;
                        } else {
                            value = 0;
                        }
                    } else {
                        mapKey = fieldEntry.getDimension().getNumber().toLowerCase();
                        value = " ";
                    }
                    if (value == null) {
                        qf.and(mapKey, item.getCondition(), null);
                    } else {
                        qf.and(mapKey, item.getCondition().equals("is null") ? "=" : "!=", value);
                    }

                }


            } else if(values != null) {
                // 如果上下文环境中存在当前维度（包括方案维）筛选，则不再在拓展模型中添加筛选条件
                if (!contextDims.contains(number) && !DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
                    // 如果是其它维度(包括是否拓展字段的维度)，将其转成拓展模型中的筛选放入
                    QFilter tempQf = getQfilterByXdmFilterAndValues(extendsModel, item, values, memberToFieldMap);

                    // Comparison conditions on the same extension field are ANDed into
                    // compareFilterMap, and comparisons on fields that are not extension fields
                    // add nothing. Every other condition is ORed per field in filterMap, so two
                    // 'in' items on one field widen the accepted set.
                    if (compareConditions.contains(item.getCondition())) {
                        if (optional.isPresent()) {
                            if(compareFilterMap.containsKey(number)) {
                                compareFilterMap.put(number, compareFilterMap.get(number).and(tempQf));
                            } else {
                                compareFilterMap.put(number, tempQf);
                            }
                        }
                    } else {
                        if(filterMap.containsKey(number)) {
                            filterMap.put(number, filterMap.get(number).or(tempQf));
                        } else {
                            filterMap.put(number, tempQf);
                        }
                    }




                } else {
                    // Context dimensions and AuditTrail go into the member maps with the item's
                    // own condition. The values are copied into a String array, so they must be
                    // Strings.
                    dimNumMap.put(item.getName(), values.toArray(new String[0]));
                    dimQcpMap.put(number, item.getCondition());
                }
            }


        }

        // 两类合并
        for(Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
            // 同一字段同时有两类筛选时用or合并
            if(compareFilterMap.containsKey(entry.getKey())) {
                // The key is removed once merged, so the loop below adds only fields that have
                // comparison filters and no OR filters. Fields with only OR filters are ANDed on
                // their own.
                qf.and(entry.getValue().or(compareFilterMap.get(entry.getKey())));
                compareFilterMap.remove(entry.getKey());
            } else {
                qf.and(entry.getValue());
            }
        }

        // Each remaining range filter is ANDed as a whole, so different fields narrow the result
        // together.
        for(Map.Entry<String, QFilter> entry : compareFilterMap.entrySet()) {
            qf.and(entry.getValue());
        }
        return qf;
    }

    /**
     * Collects 'in' filters with 500000 or more values as sets of strings. getColSum removes these
     * filters from the scope and getSumResult applies them in memory, so the long lists never
     * reach the query.
     */
    private Map<String, Set<String>> getBigMembersInData(XDMScopeInfo xdmScopeInfo) {
        Map<String, Set<String>> res = new HashMap<>();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            String name = item.getName();
            if("in".equals(item.getCondition()) && values != null && values.size() >= 500000) {
                res.put(name, values.stream().map(Object::toString).collect(Collectors.toSet()));
            }
        }
        return res;
    }

    /**
     * Extension fields filter on their mapped column and dimension fields on the column from
     * memberToFieldMap; unknown names fail. 'in' and 'not in' take the whole list. Any other
     * condition builds one filter per value and joins them with OR. For example, like
     * ['%a%','%b%'] gives col like '%a%' OR col like '%b%'.
     */
    private QFilter getQfilterByXdmFilterAndValues(ExtendsModel extendsModel, XDMDimensionFilterItem item, List<Object> values, Map<String, String> memberToFieldMap) {
        FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
        if (fieldEntry == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("模型中不存在该维度或字段%s。", "ScriptBuiltinExtHelper_35", "fi-bcm-business", new Object[0]), item.getName()));
        } else {
            // 属性key
            String field;
            if(FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                field = fieldEntry.getExtField().getMapped();
            } else {
                // 如果是维度
                if(memberToFieldMap.containsKey(item.getName())) {
                    field = memberToFieldMap.get(item.getName());
                } else {
                    throw new BizRuleException(String.format(ResManager.loadKDString("模型中不存在该维度或字段%s。", "ScriptBuiltinExtHelper_35", "fi-bcm-business", new Object[0]), item.getName()));
                }
            }

            if("in".equals(item.getCondition()) || "not in".equals(item.getCondition())) {
                return new QFilter(field, item.getCondition(), values);
            } else {
                QFilter likeQf = null;
                for(Object obj : values) {
                    if(likeQf == null) {
                        likeQf = new QFilter(field, item.getCondition(), obj);
                    } else {
                        likeQf.or(new QFilter(field, item.getCondition(), obj));
                    }
                }
                return likeQf;
            }
        }
    }

    /**
     * Like and not like are allowed only on 'textext' columns, and '<=' and '>' only on 'numext'
     * or 'dateext' columns. Other pairs return null. Dates go through trans2DateFilter4BizRule and
     * text becomes strings. Numbers become BigDecimal at scale 15, rounded half up, so '1.5'
     * becomes 1.500000000000000. One non-numeric value makes the whole list null, and other
     * mappings give null.
     */
    private static List<Object> changeValues(List<Object> values, ExtFieldEntry extend, String condition) {
        String fieldmapped = extend.getExtField().getMapped();
        // like只适用于文本类型的拓展字段
        if(("not like".equals(condition) || "like".equals(condition)) && !fieldmapped.contains("textext")) {
            return null;
        }

        if(("<=".equals(condition) || ">".equals(condition)) && !( fieldmapped.contains("numext") || fieldmapped.contains("dateext"))) {
            return null;
        }



        if(values ==  null) {
            return null;
        } else {
            if (fieldmapped.contains("dateext")) {
                return values.stream().map(DateTimeUtils::trans2DateFilter4BizRule).collect(Collectors.toList());
            } else if (fieldmapped.contains("textext")) {
                return values.stream().map(Object::toString).collect(Collectors.toList());
            } else if (fieldmapped.contains("numext")) {
                try {
                    return values.stream().map(obj -> new BigDecimal(obj.toString()).setScale(15, BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList());
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * 根据模型编码获取模型显示编码
     * @param modelNum 模型编码
     * @return 模型显示编码
     */
    public String getShowNumberByModelNum(String modelNum) {
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber",
                new QFilter("number", "=", modelNum).toArray());
        // An unknown model number raises KDBizException, so callers always receive a display
        // number.
        if (doj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在。", "ScriptBuiltinExtHelper_14", "fi-bcm-business", new Object[0]));
        }
        return doj.getString("shownumber");
    }

    /**
     * 校验计算表达式，返回错误信息，无错误时返回空串
     *
     * @param elements 计算表达式，形如 A=B
     * @param numToFieldMap 字段编码到映射字段的映射
     */
    private String checkExpression(String[] elements, Map<String, String> numToFieldMap) {
        String message = "";
        // 检查表达式是否符合规范
        for (String element : elements) {
            // An element without '=' returns at once. All other failures set the message and stop
            // at the first bad element, so only one problem is reported.
            if (!element.contains("=")) {
                return ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltinExtHelper_13", "fi-bcm-computing", new Object[0]);
            }

            String targetNum = element.substring(0, element.indexOf("=")).trim();
            // The left side must be a single field number. If splitting on + - * / = gives two or
            // more parts, it is an expression: 'a+b=c' splits its left side 'a+b' into ['a','b']
            // and fails.
            if (StringUtils.isEmpty(targetNum) || targetNum.split("[+\\-*/=]").length >= 2) {
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltin_44", "fi-bcm-computing", new Object[0]);
                break;
            }

            // numToFieldMap only holds extension fields, so a dimension number on the left is
            // reported as a missing field.
            String field = numToFieldMap.get(targetNum);
            if (StringUtils.isEmpty(field)) {
                message = String.format(ResManager.loadKDString("xRuns函数%s字段不存在，请检查。", "ScriptBuiltinExtHelper_15", "fi-bcm-computing", new Object[0]), targetNum);
                break;
            }

            // 判断计算表达式中涉及的目标字段是否符合要求
            if (!field.contains("numext")) {
                message = String.format(ResManager.loadKDString("xRuns函数%s字段数据类型无法执行相关计算", "ScriptBuiltinExtHelper_16", "fi-bcm-computing", new Object[0]), targetNum);
                break;
            }
        }
        return message;
    }

    /**
     * Puts each column's value into the FelEngine context under the column's name, using the
     * column's index into values.
     */
    private void getNumToValueMap(FelEngine felEngine, List<EDColumn> edColumns, List<Object> values) {
        for (EDColumn edColumn : edColumns) {
            felEngine.getContext().set(edColumn.getMdName(), values.get(edColumn.getColIndex()));
        }
    }

    /**
     * Concatenates the row's values for the given dimensions with no separator, e.g. 'E1' and
     * 'CNY' give 'E1CNY'. getColSumSetResult groups rows by this key.
     */
    private String getGroupKeyByDims(EDRow row, List<String> dimSets){
        StringBuilder sb = new StringBuilder();
        for (String dim : dimSets) {
            List<Object> values = row.getValues();
            sb.append(values.get(row.getMetaData().getColIndex(dim)));
        }
        return sb.toString();
    }

    @Override
    public void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] expressions) {
        // A scope that names a model other than the node's is rejected. A scope with no model
        // number skips this check.
        if (StringUtils.isNotEmpty(xdmScopeInfo.getExtendsmodelNumber()) && !node.getDatamodelNum().equals(xdmScopeInfo.getExtendsmodelNumber())) {
            throw new BizRuleException(ResManager.loadKDString("xRuns函数拓展数据模型与模型字段范围不匹配。", "ScriptBuiltinExtHelper_36", "fi-bcm-computing", new Object[0]));
        }
        // Returns without error when BizRuleUtil denies editing in this context. Nothing is
        // validated or updated in that case.
        if (!BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
            return;
        }
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        // The model is loaded by the node's data model id, not by the scope's model number checked
        // above.
        ExtendsModel extendsModel = new ExtendsModel(node.getDatamodelId());
        checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
        Map<String, String> numToFieldMap = new HashMap<>(16);
        Map<String, String> fieldToNumMap = new HashMap<>(16);
        // Two-way maps between field numbers and mapped columns. Expressions are rewritten from
        // numbers to columns, and computed columns are mapped back to numbers for the enum check.
        for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
            String col = extFieldEntry.getExtField().getNumber();
            String mapped = extFieldEntry.getExtField().getMapped();
            numToFieldMap.put(col, mapped);
            fieldToNumMap.put(mapped, col);
        }
        // Reverse order places longer names ahead of their prefixes, e.g. 'amount2' before
        // 'amount'. The plain replace() then does not rewrite the prefix inside the longer name.
        List<String> fields = numToFieldMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business", new Object[0]));
        }
        // The expressions are checked before the lock, but the message is only used after it. A
        // locked context therefore returns silently even when an expression is invalid.
        String message = checkExpression(expressions, numToFieldMap);
        boolean isLock = checkDataLocked(outline, extendsModel.getId());
        if (isLock) {
            return;
        }
        if (StringUtils.isEmpty(message)) {
            Map<String, String[]> dimNumMap = new HashMap<>(16);
            Map<String, String> dimQcpMap = new HashMap<>(16);
            // The scope filter plus the context members select the rows to update.
            // getExtendDataSet uses 'ATTotal' as the AuditTrail default.
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            DataSet extendDataSet = getExtendDataSet(extendsModel, outline, qf, dimNumMap, dimQcpMap);
            Throwable e = null;
            try {
                Map<String, String> expMap = new LinkedHashMap<>(10);
                for (int i = 0; i < expressions.length; i++) {
                    for (String key : fields) {
                        // Field numbers are replaced by mapped columns through plain substring
                        // replacement. For example, with amount→numext1 and rate→numext2,
                        // 'amount=rate*2' becomes 'numext1=numext2*2'.
                        expressions[i] = expressions[i].replace(key, numToFieldMap.get(key));
                    }
                    int index = expressions[i].indexOf("=");
                    // Calling remove before put moves a repeated target to the end of the
                    // LinkedHashMap with its latest expression. With 'x=1' and 'x=2', only 'x=2'
                    // is used, and it is applied after the other targets.
                    expMap.remove(expressions[i].substring(0, index).trim());
                    expMap.put(expressions[i].substring(0, index).trim(), expressions[i].substring(index + 1).trim());
                }
                // Checked after the expressions are rewritten, so an empty scope still returns
                // only after the field mapping has run. The finally block closes the DataSet on
                // this path as well.
                if (extendDataSet == null || extendDataSet.isEmpty()) {
                    return;
                }
                String[] keys = new String[expMap.size()];
                String[] exps = new String[expMap.size()];
                int index = 0;
                for (Map.Entry<String, String> entry : expMap.entrySet()) {
                    keys[index] = entry.getKey();
                    exps[index] = entry.getValue();
                    index++;
                }
                // updateFields computes exps[i] per row and stores it in column keys[i]. The two
                // arrays are filled from one pass over expMap, so they stay aligned by index.
                DataSet resultDataSet = extendDataSet.updateFields(keys, exps);
                Map<Long, Map<String, BigDecimal>> valueMap = new HashMap<>(16);
                // A computed value that cannot be read as BigDecimal is logged and stored as zero.
                // Every row with at least one key is recorded in valueMap under its 'id'.
                resultDataSet.forEachRemaining(row -> {
                    Map<String,BigDecimal> map = new HashMap<>(16);
                    for (String key : keys) {
                        try {
                            BigDecimal value = row.getBigDecimal(key);
                            map.put(key,value);
                        } catch (Exception e2) {
                            logger.error("xRuns:" + Arrays.toString(expressions) + "  ERROR :" + e2.getMessage());
                            map.put(key,BigDecimal.ZERO);
                        }
                    }
                    if (!map.isEmpty()) {
                        valueMap.put(row.getLong("id"), map);
                    }
                });
                if (valueMap.size() == 0) {
                    return;
                }
                // A computed value for an enum field must equal one of the model's enum values by
                // numeric compareTo, or the run fails before any update. The enum item and its
                // values are cached per thread under 'enumitemid-<id>' and
                // 'enumvalue|<model>|<id>'.
                for (Map<String, BigDecimal> values : valueMap.values()) {
                    for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
                        String key = fieldToNumMap.get(entry.getKey());
                        BigDecimal value = entry.getValue();
                        FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(key);
                        if (fieldEntry != null && FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                            ExtField extField = fieldEntry.getExtField();
                            if (DataTypeEnum.ENUMTP.getOIndex().equals(extField.getDataType())) {
                                DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                                QFilter idQf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                                idQf.and(new QFilter("model", "=", Long.valueOf(extendsModel.getModelId())));
                                DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(Long.valueOf(extendsModel.getModelId())) + "|" + extField.getEnumItemId(), () -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", idQf.toArray()));
                                List<String> enumValues = (List) dyos.stream().map(str -> {
                                    return str.getString("enumvalue");
                                }).collect(Collectors.toList());
                                Optional<String> first = enumValues.stream().filter(val -> {
                                    return new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0;
                                }).findFirst();
                                if (!first.isPresent()) {
                                    throw new BizRuleException(String.format(ResManager.loadKDString("xRuns计算后枚举字段%s的值不在枚举值范围中。", "ScriptBuiltinExtHelper_39", "fi-bcm-business", new Object[0]), key));
                                }
                            }
                        }
                    }
                }
                String groupType = extendsModel.getExtendsGroupType();
                String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";
                // Builds 'UPDATE t_<table> SET f<col> = ?, ... where fid = ?', with each mapped
                // column prefixed by 'f', e.g. numext1 becomes fnumext1. The table is chosen by
                // group type as in addExpressions.
                String prefix = "UPDATE t_" + extendEntity + " SET ";
                StringBuilder sql = new StringBuilder(prefix);
                StringJoiner stringJoiner = new StringJoiner(",");
                for (String key : keys) {
                    stringJoiner.add("f" + key + " = ?");
                }
                sql.append(stringJoiner);
                sql.append("where fid = ?");
                List<Object[]> paramsList = new LinkedList<>();
                // Each parameter array follows the order of keys and ends with the row id,
                // matching the SET placeholders and the final fid placeholder.
                valueMap.forEach((id,values) -> {
                    Object[] params = new Object[keys.length + 1];
                    for (int i=0;i<keys.length;i++){
                        String key = keys[i];
                        params[i] = values.get(key);
                    }
                    params[keys.length] = id;
                    paramsList.add(params);
                });
                // One batch update runs on the 'bcm' route. The row counts are summed only for the
                // info log.
                int[] countArray = DB.executeBatch(DBRoute.of("bcm"), sql.toString(), paramsList);
                int sum = Arrays.stream(countArray).sum();
                logger.info("xRuns(" + Arrays.toString(expressions) + ") update " + sum + " data");
                return;
            } catch (Throwable e2) {
                e = e2;
                throw e2;
            } finally {
                if (extendDataSet != null) {
                    if (e != null) {
                        try {
                            extendDataSet.close();
                        } catch (Throwable e3) {
                            e.addSuppressed(e3);
                        }
                    } else {
                        extendDataSet.close();
                    }
                }
            }
        }
        // Reached only when checkExpression returned a message. The check is not repeated after
        // the data is queried.
        throw new BizRuleException(message);
    }

    /**
     * Reads the process number and the entity, scenario, year, period and currency ids from the
     * context scope, so all of them must be present. For relation processes, the lock is checked
     * on the entity's parent, not on the entity.
     */
    private boolean checkDataLocked(IOutline outline, long extModelId) {
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        String processNum = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber())).p2;
        Long entityId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber())).p1;
        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            entityId = MemberReader.findEntityMemberById(modelId, entityId).getParent().getId();
        }
        Long scenarioId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber())).p1;
        Long yearId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber())).p1;
        Long periodId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber())).p1;
        Long currencyId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber())).p1;
        return ExtDataLockServiceHelper.isLocked(modelId.longValue(), extModelId, entityId.longValue(), scenarioId.longValue(), yearId.longValue(), periodId.longValue(), currencyId.longValue());
    }

    @Override
    public ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getColSumSet函数参数中指定的拓展数据模型编码无效。", "AbstractBizRuleExtFuncService_0", "fi-bcm-business", new Object[0]));
        }
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        FieldEntry fieldEntryByNumber = extendsModel.getFieldEntryByNumber(number);
        // Only fields whose mapped column is neither text nor date can be summed. The number must
        // name a model field.
        if (fieldEntryByNumber.getExtField().getMapped().contains("textext") || fieldEntryByNumber.getExtField().getMapped().contains("dateext")) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s非数据类型，无法获取数据。", "ScriptBuiltinExtHelper_17", "fi-bcm-business", new Object[0]), number));
        }
        // getColSumSet passes no special filter. Other callers can narrow the rows through the
        // last argument.
        return getColSumSetResult(outline, number, xdmScopeInfo, extendsModel, null);
    }

    @Override
    public ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo, ExtendsModel extendsModel, QFilter specialFilter) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        // The scope becomes a field filter plus member maps. An optional special filter is ANDed
        // on top of it.
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        if (specialFilter != null) {
            qf.and(specialFilter);
        }
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // When the model's boolean parameter 'CM060' is set, rows whose InternalCompany is in
        // ICVersionServiceHelper's invalid set for the context scenario, year and period are
        // excluded.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM060")) {
            long scenarioId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1;
            long yearId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1;
            long periodId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1;
            Set<String> invalidNumbers = ICVersionServiceHelper.getInvalidNumbers(new VersionParam(modelId.longValue(), scenarioId, yearId, periodId));
            if (CollectionUtils.isNotEmpty(invalidNumbers)) {
                qf.and(SysDimensionEnum.InternalCompany.getSign(), "not in", invalidNumbers);
            }
        }
        // Puts false under '<model>neeSum' in the thread cache before querying. beforeInsertRow
        // sets the same key the same way.
        ThreadCache.put(extendsModel.getNumber() + "neeSum", false);
        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        // The grouping key uses every dimension field of the model plus AuditTrail and Entity, so
        // rows with the same members are summed into one.
        List<String> dimSets = getDimSetsByXdmId(extendsModel);
        Map<String, List<EDRow>> aftergroupMap = Arrays.stream(extendResultSet.getEdResultSet().getRows()).collect(Collectors.groupingBy(row -> getGroupKeyByDims(row, dimSets)));
        EDResultSetMetaData extendResultSetMeta = extendResultSet.getEdResultSet().getMetaData();
        ExtendRow[] rows = new ExtendRow[aftergroupMap.size()];
        int count=0;
        // Each group becomes one row. The summed field holds the group total, dimension columns
        // keep the first row's values, other numbers become 0, dates null, and the rest ''. For
        // example, amounts 100.50 and 20 give sum 120.50, moneys ['100.5','20'], and the two pk
        // ids in the same order.
        for (Map.Entry<String, List<EDRow>> entry : aftergroupMap.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            List<Long> pkIds = new ArrayList<>(10);
            List<String> moneys = new ArrayList<>(10);
            for (EDRow extendRow : entry.getValue()) {
                List<Object> values = extendRow.getValues();
                BigDecimal value = (BigDecimal) values.get(extendRow.getMetaData().getColIndex(number));
                sum = sum.add(value);
                pkIds.add(Long.valueOf(extendRow.getPkId()));
                moneys.add(value.stripTrailingZeros().toPlainString());
            }
            ExtendRow newExtendRow = new ExtendRow(extendResultSetMeta);
            newExtendRow.setPkIds(pkIds);
            newExtendRow.setMoneys(moneys);
            fillNewExtendRow(newExtendRow,sum,entry.getValue(),number,dimSets);
            rows[count] = newExtendRow;
            count++;
        }
        // Replaces the query rows with the grouped rows and records the summed field. xSyn relies
        // on both through addExpressions and addSynLog.
        extendResultSet.getEdResultSet().setRows(rows);
        extendResultSet.setColSumSetNumber(number);
        return extendResultSet;
    }

    /**
     * Returns the model's dimension fields followed by AuditTrail and Entity. This is the grouping
     * key for summed rows, and these columns keep their values in fillNewExtendRow.
     */
    private List<String> getDimSetsByXdmId(ExtendsModel extendsModel){
        List<String> list = new ArrayList<>(10);
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        for (DimFieldEntry fieldEntry : dimFieldEntry) {
            list.add(fieldEntry.getDimension().getNumber());
        }
        list.add(DimTypesEnum.AUDITTRIAL.getNumber());
        list.add(DimTypesEnum.ENTITY.getNumber());
        return list;
    }

    /**
     * Adds values in column metadata order, skipping columns with an empty name, so the new row
     * lines up with the shared metadata. An empty group leaves the row without values.
     */
    private void fillNewExtendRow(ExtendRow newExtendRow,BigDecimal sum,List<EDRow> extendRowList,String number,List<String> dimSets){
        if (extendRowList.isEmpty()) {
            return;
        }
        EDRow edRow = extendRowList.get(0);
        List<EDColumn> colMetaDatas = edRow.getMetaData().getColMetaDatas();
        for (EDColumn colMetaData : colMetaDatas) {
            int colIndex = colMetaData.getColIndex();
            String col = colMetaData.getMdName();
            Object value = edRow.getValue(colIndex);
            if (StringUtils.isNotEmpty(col)){
                if (number.equals(col)) {
                    newExtendRow.addValue(sum);
                } else if (dimSets.contains(col)) {
                    newExtendRow.addValue(value);
                } else if (value instanceof BigDecimal) {
                    newExtendRow.addValue(BigDecimal.ZERO);
                } else if (value instanceof Date) {
                    newExtendRow.addValue(null);
                } else {
                    newExtendRow.addValue("");
                }
            }
        }
    }

/**
 * Validates and converts values written into extended data columns, with the
 * enum, text, date and numeric checks that go with them.
 */
    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap, String datamodelNum, Object value, String colNumber, XDMScopeInfo xdmScopeInfo) {
        // The column must be a node of the extended model. This is checked before the edit right,
        // so an unknown column fails even in a context where editing is not allowed.
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(colNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), colNumber));
        }
        if (!BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
            return;
        }
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
        }
        // Loads the target rows with 'EntityInput' as the AuditTrail default, not 'ATTotal'. Every
        // loaded row receives the value below.
        ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "EntityInput");
        checkEnable(extendResultSet);
        // When the query needs summing, the rows are not written and the call returns quietly.
        if (extendResultSet.getQueryCommand().isNeedSum()) {
            return;
        }
        BizRuleUtil.validCanMergeOrgEditData(outline, extendResultSet.getEdResultSet(), extendResultSet.getQueryCommand());
        List<ExtFieldEntry> extFieldEntry = extendResultSet.getExtendsModel().getExtFieldEntry();
        // Only the extension field whose id equals the node's id is converted. A null value stops
        // the loop and stays null for the required-field check.
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            if(extField.getId() != node.getId()){
                continue;
            }
            if (value == null) {
                break;
            }
            String dataType = extField.getDataType();
            if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                // An enum field with no enum item id keeps the value unchanged.
                if (extField.getEnumItemId() != 0) {
                    Object finalValue = value;
                    DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> {
                        return QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray());
                    });
                    QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                    qf.and(new QFilter("model", "=", extendResultSet.getExtendsModel().getModelId()));
                    DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + outline.getModelNum() + "|" + extField.getEnumItemId(), () -> {
                        return QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray());
                    });
                    List<String> enumValues = dyos.stream().map(dyo -> dyo.getString("enumvalue")).collect(Collectors.toList());
                    // Enum items of datatype '1', '5' or '2' need a value numerically equal to an
                    // enum value, which is stored as BigDecimal. For '4' the value must fall on
                    // the same day as an enum date. For any other datatype the text must be in the
                    // list, though blank text passes.
                    if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")) {
                        Optional<String> first = enumValues.stream().filter(val -> {
                            return new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0;
                        }).findFirst();
                        if (!first.isPresent()) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                        } else {
                            value = new BigDecimal(value.toString());
                        }
                    } else if (object.getString("datatype").equals("4")) {
                        // A Date is compared as given. A String is parsed by getDateByDateStr and
                        // stored as that Date. Any other type fails.
                        try {
                            if (value instanceof Date) {
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e1) {
                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                            } else if (value instanceof String) {
                                Date tempDate = getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e1) {
                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                                value = tempDate;
                            } else {
                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                            }
                        } catch (ParseException e) {
                            throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。","ScriptBuiltinExtHelper_21","fi-bcm-business"), value, colNumber));
                        }
                    } else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
                        // The value is compared by its string form, so 5 only matches an enum
                        // value written as '5'.
                        throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, colNumber));
                    }
                }
            } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                // Text fields accept only Strings. Numbers are not turned into text.
                if (!(value instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                // Date fields accept a Date, or a String that getDateByDateStr can parse. The
                // parsed Date replaces the string.
                if (value instanceof String) {
                    try {
                        value = getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    }
                } else if (!(value instanceof Date)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (DataTypeEnum.PROPORTION.getOIndex().equals(dataType) && value instanceof String) {
                // A proportion string must be digits with optional decimals followed by '%', and
                // is stored as a fraction with 4 decimals: '12.5%' gives 0.1250. A proportion
                // given as a Number goes to the last branch.
                String percent = (String) value;
                if (!percent.matches("\\d+(\\.\\d+)?%")) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
                value = new BigDecimal(percent.replace("%", "")).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
            } else {
                // All remaining types must be Numbers and are stored as BigDecimal through
                // toString, e.g. Integer 3 gives 3 and Double 0.1 gives 0.1.
                if (!(value instanceof Number)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
                value = new BigDecimal(value.toString());
            }
        }

        //校验是否必录
        checkMustInputAndSame(extendResultSet, value, node.getId(), colNumber);

        // Every loaded row gets the same value for colNumber, keyed by pk id, so the call writes
        // across the whole scope at once.
        Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        for (EDRow row : rows) {
            row.getMetaData().getColIndex(colNumber);
            if (!updateValues.containsKey(row.getPkId())) {
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(colNumber, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(colNumber, value);
            }
        }
        // The update map is attached to the result set. save() then writes it using the result
        // set's own query command.
        extendResultSet.setUpdateValues(updateValues);
        // 执行保存拓展数据方法
        extendResultSet.save();
    }

    /**
     * Only a null value is checked. It fails if the column is a required extension field, and
     * non-null values pass without further checks.
     */
    private void checkMustInputAndSame(ExtendResultSet extendResultSet, Object newValue, long colId, String colNum) {
        // 查询时如果有值中有null值需要判断 是否必录 因为只要有一行必录是不允许 value为null的。
        if (newValue == null) {
            ExtendsModel extendsModel = extendResultSet.getExtendsModel();
            List<ExtFieldEntry> fieldEntry = extendsModel.getExtFieldEntry();
            for (ExtFieldEntry extField : fieldEntry) {
                if (extField.getExtField().getId() == colId && extField.getIsNecessary()) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("%s为必录字段不能为空。", "ScriptBuiltinExtHelper_51", "fi-bcm-business"), colNum));
                }
            }
        }
    }

    protected void checkEnable(ExtendResultSet extendResultSet){
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        // The model's enable flag must be '1'. Any other value stops the write before anything is
        // saved.
        if (!"1".equals(extendsModel.getEnable())){
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }
    protected void checkEnable(ExtendsModel extendsModel){
        // The same check as the overload above, for callers that hold the model and not a result
        // set.
        if (!"1".equals(extendsModel.getEnable())){
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }

	/**
	 * The insert-side counterpart of setColValue's conversion. It returns the value to store, with
	 * errors naming the model, value and field. Differences: numeric enums also accept zero, an
	 * enum value outside the list throws BizRuleException, and non-enum values must be Integer,
	 * Double or BigDecimal and are returned unchanged, with no proportion parsing.
	 */
	private Object checkInsertRowDataType(String extModelNum, final long modelId, ExtField extField, Object value) {
		Object newObj = value;
		String dataType = extField.getDataType();
		String pid = extField.getNumber();
		if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
			if (extField.getEnumItemId() != 0) {
				Object finalValue = value;
				DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(),
						() -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype",
								new QFilter("id", "=", extField.getEnumItemId()).toArray()));
				QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
				qf.and(new QFilter("model", "=", modelId));
				DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get(
						"enumvalue|" + MemberReader.findModelNumberById(modelId) + "|" + extField.getEnumItemId(),
						() -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));
				List<String> enumValues = dyos.stream().map(dyo -> dyo.getString("enumvalue"))
						.collect(Collectors.toList());
				if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5")
						|| object.getString("datatype").equals("2")) {
					// BigDecimal.equals also compares scale, so the zero clause accepts '0' but
					// not '0.00'. A value of '0.00' must still match an enum value numerically.
					Optional<String> first = enumValues.stream()
							.filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0
									|| (new BigDecimal(finalValue.toString())).equals(BigDecimal.ZERO))
							.findFirst();
					if (!first.isPresent()) {
						throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
					} else {
						newObj = new BigDecimal(value.toString());
					}
				} else if (object.getString("datatype").equals("4")) {
					try {
						if (value instanceof Date) {
							Optional<String> optional = enumValues.stream().filter(val -> {
								try {
									return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
								} catch (ParseException e1) {
									throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
								}
							}).findFirst();
							if (!optional.isPresent()) {
								throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
							}
						} else if (value instanceof String) {
							Date tempDate = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value, pid));
							Optional<String> optional = enumValues.stream().filter(val -> {
								try {
									return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
								} catch (ParseException e1) {
									throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
								}
							}).findFirst();
							if (!optional.isPresent()) {
								throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
							}
							newObj = tempDate;
						} else {
							throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
						}
					} catch (ParseException e) {
						throw new KRuntimeException(
								String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"),
										value, extField.getNumber()));
					}
				} else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
					// The value is compared by its string form. Empty or blank text is accepted
					// without a match.
					throw new BizRuleException(
							String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"),
									value, extField.getNumber()));
				}
			}
		} else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
			if (!(value instanceof String)) {
				throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
			}
		} else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
			if (value instanceof String) {
				try {
					newObj = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value, pid));
				} catch (ParseException e) {
					throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
				}
			} else if (!(value instanceof Date)) {
				throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
			}
		} else if (!(value instanceof Integer) && !(value instanceof Double)
				&& !(value instanceof BigDecimal)) {
			// Non-enum, non-text, non-date fields take Integer, Double or BigDecimal as they are.
			// Any other type, such as Long or a numeric String, is rejected.
			throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value, pid));
		}
		return newObj;
	}

	/**
	 * Builds the type-mismatch message from the model number, the rejected value and the field
	 * number.
	 */
	private static String getFieldTypeNotMatchExpStr(String extModelNum, Object fielValue, String extField) {
		return String.format(ResManager.loadKDString("%1$s模型的save方法，保存数据[%2$s]，与字段[%3$s]数据类型不匹配。",
				"ScriptBuiltinExtHelper_23", "fi-bcm-business", new Object[0]), extModelNum, fielValue, extField);
	}

	/**
	 * Accepts three forms. A string with Chinese characters is split on each CJK character into
	 * year, month and day; Calendar months start at 0, so month M is set as M-1. A string with '/'
	 * is parsed as yyyy/MM/dd. Anything else goes through DateTimeUtils, with 'T' forms converted
	 * by parseUTC first.
	 */
	public Date getDateByDateStr(String value, String description) throws ParseException {
		Date tempDate;
		if (ChineseUtil.hasChinese(value)) {
			String[] split = value.split("[\u4e00-\u9fa5]");
			// Exactly three numeric parts are required. Trailing empty parts are dropped by split,
			// so a string ending in a character still gives three parts.
			if (split.length != 3) {
				throw new BizRuleException(description);
			}
			int year = Integer.parseInt(split[0]);
			// Calendar中月份从0开始
			int month = Integer.parseInt(split[1]) - 1;
			int day = Integer.parseInt(split[2]);
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day, 0, 0, 0);
			tempDate = calendar.getTime();
		} else if (value.contains("/")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
			tempDate = simpleDateFormat.parse(value);
		} else {
			if (value.contains("T")) {
				value = DateTimeUtils.parseUTC(value);
			}
			tempDate = DateTimeUtils.parseDate(value);
		}
		return tempDate;
	}

	/**
	 * Orders the values by result-set column metadata, with null for columns not in valueMap.
	 * Numbers become BigDecimal through toString, so Integer 5 gives 5 and matches stored values.
	 */
	private List<Object> getNewValues(Map<String, Object> valueMap, ExtendResultSet extendResultSet) {
		EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
		List<Object> values = new LinkedList<>();
		List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
		for (EDColumn colMetaData : colMetaDatas) {
			Object value = valueMap.get(colMetaData.getMdName());
			if (value instanceof Number) {
				values.add(new BigDecimal(value.toString()));
			} else {
				values.add(value);
			}
		}

		return values;
	}

	/**
	 * Copies columns, dimensions, fixed dimensions and parent org from the query command, then
	 * chooses between update and insert. It builds a key 'v1|v2|' from the unique columns of the
	 * new row and of each loaded row. A match updates that row, and otherwise the row is added.
	 * Returns true for an update.
	 */
	private boolean buildSaveCommand(Map<String, Boolean> uniqueMap, ExtendResultSet extendResultSet,
			List<Object> values, SaveCommand saveCommand) {
		EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
		QueryCommand queryCommand = extendResultSet.getQueryCommand();
		String[] extSelects = queryCommand.getExtselects();
		String[] dimselects = queryCommand.getDimselects();
		saveCommand.setCols(extSelects);
		saveCommand.setDims(dimselects);
		saveCommand.setFixDim(queryCommand.getFixDims());
		saveCommand.setParentOrg(queryCommand.getParentOrg());

		List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
		StringBuilder tarRow = new StringBuilder();
		for (EDColumn colMetaData : colMetaDatas) {
			Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
			int colIndex = colMetaData.getColIndex();
			Object tarValue = values.get(colIndex);
			// uniqueMap must hold an entry for every metadata column. A missing entry would fail
			// when unboxed. getSaveCommand adds each model field plus AuditTrail and Entity.
			if (isUnique) {
				if (tarValue == null) {
					tarRow.append("null").append("|");
					continue;
				}
				// getNewValues has already turned numbers into BigDecimal, so the cast holds for
				// the new row. For example, 1.50 and 1.500 both append '1.5|'.
				if (tarValue instanceof Number) {
					// 底层行号没有去除小数末尾无效的0
					// 按照行号去匹配时，需要保证相同的数值，需要去除无效的0的值才能匹配上
					tarRow.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
				} else {
					tarRow.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
				}
			}
		}
		boolean isUpdate = false;
		// 表不存在唯一值，直接添加数据
		if (StringUtils.isEmpty(tarRow.toString())) {
			// With no unique column the key is empty, so the row is always added. The first
			// dimselects.length values are the dimension members, as strings, and the rest are
			// extension values, which assumes the metadata lists the dimensions first.
			List<String> dimValues = values.subList(0, dimselects.length).stream()
					.map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
			List<Object> extValues = values.subList(dimselects.length, values.size());
			saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[0]));
		} else {
			EDRow[] rows = extendResultSet.getEdResultSet().getRows();
			// StringBuilder keys compare by identity, so lookups go through contentEquals on the
			// text. When several loaded rows share a key, the first one met in the key stream is
			// updated.
			Map<StringBuilder, EDRow> srcRows = new HashMap<>(16);
			for (EDRow row : rows) {
				StringBuilder temp = new StringBuilder();
				List<Object> rowValues = row.getValues();
				for (EDColumn colMetaData : colMetaDatas) {
					Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
					int colIndex = colMetaData.getColIndex();
					Object tarValue = rowValues.get(colIndex);
					if (isUnique) {
						if (tarValue == null) {
							temp.append("null").append("|");
							continue;
						}
						if (tarValue instanceof Number) {
							// 底层行号没有去除小数末尾无效的0
							// 按照行号去匹配时，需要保证相同的数值，需要去除无效的0的值才能匹配上
							temp.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
						} else {
							temp.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString())
									.append("|");
						}
					}
				}
				srcRows.put(temp, row);
			}

			Optional<StringBuilder> first = srcRows.keySet().stream()
					.filter(row -> row.toString().contentEquals(tarRow)).findFirst();
			isUpdate = first.isPresent();
			// 表存在唯一值，判断数据是否修改
			if (isUpdate) {
				EDRow edRow = srcRows.get(first.get());
				List<Object> finalValues = new LinkedList<>();
				// 需要更新的数据，新值非空时替换旧值
				List<Object> oldValues = edRow.getValues();
				List<EDColumn> cols = edRow.getMetaData().getColMetaDatas();
				for (EDColumn col : cols) {
					int colIndex = col.getColIndex();
					Object oldValue = oldValues.get(colIndex);
					Object newValue = values.get(colIndex);
					// A null in the new row keeps the old value, so one insertRow call can update
					// a subset of the fields of an existing row.
					if (newValue == null) {
						finalValues.add(oldValue);
						continue;
					}
					finalValues.add(newValue);
				}
				List<String> dimValues = finalValues.subList(0, dimselects.length).stream()
						.map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
				List<Object> extValues = finalValues.subList(dimselects.length, finalValues.size());
				// The update is keyed by the existing row's pk id and split into extension and
				// dimension values, as in the insert case.
				saveCommand.putUpdateValues(edRow.getPkId(), extValues.toArray(), dimValues.toArray(new String[0]));
			} else {
				List<String> dimValues = values.subList(0, dimselects.length).stream()
						.map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
				List<Object> extValues = values.subList(dimselects.length, values.size());
				saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[0]));
			}
		}
		return isUpdate;
	}

	@Override
	public SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers,
			Object[] values) {
		// The scope-free query of the model is cached per thread under
		// '<model>|<datamodel>|insertRow'. Later insertRow calls in the same thread match unique
		// keys against that first snapshot of rows.
		ExtendResultSet extendResultSet = (ExtendResultSet) ThreadCache.get(
				outline.getModelNum() + "|" + datamodelNum + "|" + "insertRow",
				() -> beforeInsertRow(outline, datamodelNum, colNumbers));

		// A two-dimensional array inserts each inner row. If no command was passed, the command of
		// row 0 becomes the collecting command.
		if (values instanceof Object[][]) {
			SaveCommand saveCommand = getSaveCommand(outline, colNumbers, ((Object[][]) values)[0],
					extendResultSet, false, oldSaveCommand);
			if (oldSaveCommand == null) {
				oldSaveCommand = saveCommand;
			} else {
				oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
				oldSaveCommand.getValue().addAll(saveCommand.getValue());
			}
			// Row 0 became oldSaveCommand or was merged into it above, so merging starts from
			// index 1.
			for (int i = 1; i < values.length; i++) {
				SaveCommand saveCommand1 = getSaveCommand(outline, colNumbers, ((Object[][]) values)[i],
						extendResultSet, false, oldSaveCommand);
				oldSaveCommand.getUpdateValues().putAll(saveCommand1.getUpdateValues());
				oldSaveCommand.getValue().addAll(saveCommand1.getValue());
			}
		} else {
			// A single row returns its own command when there is no earlier one. Otherwise its
			// updates and new rows are merged into oldSaveCommand. A null values array returns
			// oldSaveCommand unchanged.
			if (values != null) {
				SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, false,
						oldSaveCommand);
				if (oldSaveCommand == null) {
					return saveCommand;
				}
				oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
				oldSaveCommand.getValue().addAll(saveCommand.getValue());
			}
		}
		return oldSaveCommand;
	}

	@Override
	public void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr,
			SaveCommand oldSaveCommand) {

		// 校验是否指定了有效的目标审计线索成员
		String tarATMembrNumber;
		// The target may be given as 'X@member' or as 'member'. Only the part after the first '@'
		// is looked up, and it must exist as an AuditTrail member.
		if (!tarATCode.contains("@")) {
			if (MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail",
					tarATCode) == IDNumberTreeNode.NotFoundTreeNode) {
				throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员。",
						"ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0]));
			}
			tarATMembrNumber = tarATCode;
		} else {
			String[] split = tarATCode.split("@", 2);
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail",
					split[1]);
			if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
				throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员。",
						"ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0]));
			}
			tarATMembrNumber = split[1];
		}

		// The source dimensions come from ctxDimStr. The context map is set to the target
		// AuditTrail, and the source map defaults to it too. The source must therefore name a
		// different member or a different AuditTrail, or the copy is refused as the same
		// combination.
		Map<String, String> srcDimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), ctxDimStr);

		// 获取当前上下文维度
		HashMap<String, String> ctxDimMap = new HashMap<>(16);
		outline.getComputingContext().getScopeItems().forEach((k, v) -> {
			String s = ctxDimMap.put(k, v.p2);
		});
		ctxDimMap.put("AuditTrail", tarATMembrNumber);
		srcDimMap.putIfAbsent("AuditTrail", tarATMembrNumber);
		// 维度组合相同时，异常
		if (isSameDimensions(srcDimMap, ctxDimMap)) {
			throw new BizRuleException(ResManager.loadKDString(
					"拓展数据模型的copy函数必须指定来源数据的上下文维度组合或审计线索，且至少有一个上下文维度成员与当前上下文维度成员不一致。",
					"ScriptBuiltinExtHelper_48", "fi-bcm-business", new Object[0]));
		}

		// Each source dimension becomes an 'in' filter with one member. The scope carries the
		// model number, so getXDMSet resolves the model from it.
		Collection<XDMDimensionFilterItem> xdmFilters = new ArrayList<>(10);
		srcDimMap.forEach((k, v) -> {
			ArrayList<Object> values = new ArrayList<>(1);
			values.add(v);
			XDMDimensionFilterItem filter = new XDMDimensionFilterItem(k, "in", values);
			xdmFilters.add(filter);
		});
		XDMScopeInfo xdmScopeInfo = new XDMScopeInfo(xdmFilters);
		xdmScopeInfo.setExtendsmodelNumber(dataModelNum);

		// A second scope selects only the target AuditTrail. It drives delRows, which also limits
		// deletion to the context entity.
		Collection<XDMDimensionFilterItem> xdmDelFilters = new ArrayList<>(1);
		xdmDelFilters.add(new XDMDimensionFilterItem("AuditTrail", "in",
				Lists.newArrayList(new Object[] { tarATMembrNumber })));
		XDMScopeInfo delXdmScopeInfo = new XDMScopeInfo(xdmDelFilters);
		delXdmScopeInfo.setExtendsmodelNumber(dataModelNum);

		// The source rows are read through getXDMSet, so the equity-model check and the 'ATTotal'
		// default apply here as well.
		ExtendResultSet xdmSet = (ExtendResultSet) getXDMSet(new Object[] { xdmScopeInfo }, 1, outline);

		// With no source rows, the target rows are deleted at once and nothing is inserted.
		if (xdmSet.getEdResultSet().getRows().length < 1) {
			delRows(outline, dataModelNum, delXdmScopeInfo, true);
			return;
		}

		// The columns are the source columns minus the context dimensions. buildInsertRowParam
		// drops the same positions, so values and names line up.
		String colNumbers = buildColNumbersStr(xdmSet, outline.getComputingContext().getScopeItems().keySet());
		Object[][] params = buildInsertRowParam(xdmSet, outline.getComputingContext().getScopeItems().keySet(),
				tarATMembrNumber);
		// Deletion is only prepared here (isRealTime false). ExtDataServiceHelper.overwrite then
		// applies it together with the new rows. A null result, meaning no edit right or a summing
		// command, skips both.
		Pair<List<Long>, SaveCommand> delParms = delRows(outline, dataModelNum, delXdmScopeInfo, false);
		if (delParms != null) {
			SaveCommand saveCommand = insertRow(outline, dataModelNum, oldSaveCommand, colNumbers, params);
			if (saveCommand == null) {
				return;
			}
			overwrite(outline, delParms, saveCommand);
		}
	}

	/**
	 * Returns the first row's column names minus context dimensions, joined by commas. For
	 * example, Entity,AuditTrail,amt with Entity in the context gives 'AuditTrail,amt'.
	 */
	private String buildColNumbersStr(ExtendResultSet xdmSet, Set<String> dimKeys) {
		EDRow[] rows = xdmSet.getEdResultSet().getRows();
		if (rows == null || rows.length < 1) {
			return "";
		}

		return rows[0].getMetaData().getColMetaDatas().stream().map(EDColumn::getMdName)
				.filter(mdName -> !dimKeys.contains(mdName)).collect(Collectors.joining(","));
	}

	/**
	 * Mirrors buildColNumbersStr. It drops the context-dimension positions from every row and puts
	 * tarAT in the AuditTrail position, so every array matches the column string. It expects at
	 * least one row, which copy ensures.
	 */
	private Object[][] buildInsertRowParam(ExtendResultSet xdmSet, Set<String> dimKeys, String tarAT) {
		EDRow[] rows = xdmSet.getEdResultSet().getRows();
		List<Object[]> params = new ArrayList<>(rows.length);
		Set<Integer> indexSet = new HashSet<>(10);
		int ATIndex = -1;
		int index = 0;
		for (EDColumn c : rows[0].getMetaData().getColMetaDatas()) {
			if (dimKeys.contains(c.getMdName())) {
				indexSet.add(index);
			}
			if (c.getMdName().equals("AuditTrail")) {
				ATIndex = index;
			}
			index++;
		}

		for (EDRow row : rows) {
			List<Object> values = row.getValues();
			List<Object> filterValues = new ArrayList<>(values.size());
			for (int i = 0; i < values.size(); i++) {
				if (indexSet.contains(i)) {
					continue;
				}
				if (i == ATIndex) {
					filterValues.add(tarAT);
				} else {
					filterValues.add(values.get(i));
				}
			}
			params.add(filterValues.toArray());
		}
		return params.toArray(new Object[0][]);
	}

	/**
	 * Returns false as soon as a source dimension is missing from the context or holds a different
	 * member. An empty source map returns true.
	 */
	private boolean isSameDimensions(Map<String, String> srcDimMap, Map<String, String> ctxDimMap) {
		for (Map.Entry<String, String> entry : srcDimMap.entrySet()) {
			if (!ctxDimMap.containsKey(entry.getKey())
					|| !ctxDimMap.get(entry.getKey()).equals(entry.getValue())) {
				return false;
			}
		}

		return true;
	}

	private void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
		ExtDataServiceHelper.overwrite(outline, delParms, saveCommand);
	}

	@Override
	public void save(IOutline outline, SaveCommand saveCommand) {
		// The merge-org edit check runs on the whole command before anything is stored.
		BizRuleUtil.validCanMergeOrgEditData(outline, saveCommand);
		ExtDataServiceHelper.saveData(saveCommand);
	}

	@Override
	public void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {

	}

	@Override
	public void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId,
			String colNumbers, Object[] values, int count) {
		// Unlike insertRow, the model's rows are loaded freshly and not taken from the thread
		// cache. getSaveCommand's batch mode refuses unique fields.
		ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);
		SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, true);
		List<Object[]> value = saveCommand.getValue();
		// The same array object is added again, so every copy shares one value array. count 0 or 1
		// keeps one row, and count 3 gives three. An empty list, such as for a label or dynamic
		// AuditTrail, is saved as it is.
		if (!value.isEmpty()) {
			Object[] one = value.get(0);
			// After this loop the first row appears count times.
			for (int i = 1; i < count; i++) {
				value.add(one);
			}

		}
		ExtDataServiceHelper.saveData(saveCommand);
	}

	/**
	 * Turns one positional row into a SaveCommand for the model. It maps names to values, checks
	 * members, context dimensions and required fields, converts values by type, adds AuditTrail
	 * and Entity defaults, and then lets buildSaveCommand choose insert or update. With an earlier
	 * command, pending rows with the same unique key are dropped.
	 */
	private SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
			ExtendResultSet extendResultSet, boolean isBatch,SaveCommand oldSaveCommand) {
		Map<String, Object> valueMap = new HashMap<>(8);
		ExtendsModel extendsModel = extendResultSet.getExtendsModel();
		// colNumbers and values are positional pairs. 'Account,amt' with ['1001', 5] gives
		// Account=1001 and amt=5, and the two counts must match.
		String[] split = colNumbers.split(",");
		if (split.length != values.length) {
			throw new BizRuleException(String.format(ResManager.loadKDString(
					"%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business", new Object[0]),
					extendResultSet.getExtendsModel().getNumber()));
		}
		Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		for (int i = 0; i < split.length; i++) {
			String dimNumber = split[i].trim();
			Object dimValue = values[i];
			// Short dimension numbers are expanded to full numbers. A non-null dimension value
			// must be a String that names an existing member of that dimension.
			if (shortNums.containsKey(dimNumber)) {
				dimNumber = shortNums.get(dimNumber);
			}
			if(shortNums.containsValue(dimNumber)) {
				valueMap.put(dimNumber, dimValue);
				if(dimValue != null) {
					if(!(dimValue instanceof String)) {
						throw new BizRuleException(ResManager.loadKDString("维度成员格式错误。", "ScriptBuiltinExtHelper_26", "fi-bcm-business", new Object[0]));
					}
					IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber, dimValue.toString());
					if(member == IDNumberTreeNode.NotFoundTreeNode) {
						throw new BizRuleException(ResManager.loadKDString("维度成员不存在。", "ScriptBuiltinExtHelper_27", "fi-bcm-business", new Object[0]));
					} else if(member.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber()) && (member.getStorageType() == StorageTypeEnum.LABEL || member.getStorageType() == StorageTypeEnum.DYNAMIC)) {
						return new SaveCommand(extendsModel.getModelShowNumber(),extendsModel.getExtendsGroupNumber(),extendsModel.getNumber());
					}
				}
			}else {
				valueMap.put(dimNumber, dimValue);
			}
		}
		// Context dimensions cannot be given as input, because the context fixes them. Entity is
		// the exception when isIntrOnlyExectype is true.
		Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
		for(String dimKey : valueMap.keySet()) {
			if(contextDims.contains(dimKey)) {
				if(!isEntityDimAndIntrOnly(dimKey)) {
					throw new BizRuleException(ResManager.loadKDString("insertRow(colCodes,valueArr)不能指定上下文维度字段。", "ScriptBuiltinExtHelper_28", "fi-bcm-business", new Object[0]));
				}
			}
		}
		Map<String,Boolean> uniqueMap = new HashMap<>(16);
		List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
		//去校验模型里的字段是否存在,判断入参的维度是否存在
		valueMap.forEach((field,value)->{

			// Every given name must be a model field or AuditTrail. Entity is also allowed in
			// internal-trade mode. Any other name fails.
			Optional<FieldEntry> optional = fieldEntry.stream()
					.filter(entry -> entry.getNumber().equals(field)).findFirst();
			if (!optional.isPresent() && !field.equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				if(isEntityDimAndIntrOnly(field)){
					return;
				}
				throw new BizRuleException(String.format(
						ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。",
								"ScriptBuiltinExtHelper_37",
								"fi-bcm-computing", new Object[0]),field));
			}
		});
		// Required fields must be present and non-null. Extension values are replaced by their
		// converted form, and each field's unique flag is recorded.
		for (FieldEntry entry : fieldEntry) {
			if (entry.getIsNecessary() && valueMap.get(entry.getNumber()) == null) {
				throw new BizRuleException(String.format(ResManager.loadKDString(
						"%s模型的insertRow方法中指定的字段缺失必录字段。", "ScriptBuiltinExtHelper_29", "fi-bcm-business", new Object[0]),
						extendResultSet.getExtendsModel().getNumber()));
			}
			if(valueMap.containsKey(entry.getNumber())) {
				Object value = valueMap.get(entry.getNumber());
				if(entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && value != null) {
					Object newValue = checkInsertRowDataType(extendsModel.getNumber(), extendsModel.getModelId(), entry.getExtField(), value);
					valueMap.put(entry.getNumber(), newValue);
				}
			}
			uniqueMap.put(entry.getNumber(), entry.getUniqueCheck());
		}
		//处理审计轨迹
		boolean think = uniqueMap.containsValue(Boolean.TRUE);
		// AuditTrail and Entity join the unique key only when some field is unique. Rows with the
		// same field key but a different AuditTrail or Entity then stay separate.
		uniqueMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), think);
		uniqueMap.put(DimTypesEnum.ENTITY.getNumber(), think);
		// AuditTrail defaults to 'EntityInput'. Entity defaults to the context entity, using the
		// part after '_' when there is one, so 'P_E1' gives 'E1'.
		valueMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
		String entity = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber())).p2;
		valueMap.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), entity.contains("_") ? entity.split("_")[1] : entity);
		// Batch inserts repeat one row, so any unique flag is refused. AuditTrail and Entity are
		// only true when a field is unique.
		if(isBatch) {
			for (Boolean isUnique : uniqueMap.values()) {
				if(isUnique) {
					throw new BizRuleException(ResManager.loadKDString("batchInsertRows(count ,colCodes,valueArr)不能有唯一性字段。", "ScriptBuiltinExtHelper_30", "fi-bcm-computing", new Object[0]));
				}
			}
		}
		SaveCommand saveCommand = new SaveCommand(extendsModel.getModelShowNumber(),extendsModel.getExtendsGroupNumber(),extendsModel.getNumber());
		// In internal-trade mode the command keeps the entity, is flagged for internal trade, and
		// takes paperTemplateId from the builtin's arguments.
		if (this.isIntrOnlyExectype()) {
			saveCommand.setBizRule2InTrade(true);
			saveCommand.setKeepEntity(true);
			saveCommand.setPaperTemplateId((Long)outline.getBuiltin().getArgs().get("paperTemplateId"));
		}
		// The values follow the loaded metadata order, so buildSaveCommand can read columns by
		// their index.
		List<Object> newRowValues = getNewValues(valueMap, extendResultSet);
		boolean isUpdate = buildSaveCommand(uniqueMap, extendResultSet, newRowValues, saveCommand);
		// Applies only to new rows joined to an earlier command. doubleCheckUnique then removes
		// earlier pending rows with the same key, so the later row wins within one batch.
		if(oldSaveCommand != null && !isUpdate){
			doubleCheckUnique(oldSaveCommand, uniqueMap, saveCommand);
		}
		return saveCommand;
	}
	/**
	 * Treats each pending row as the column values followed by the dimension values, and picks the
	 * unique positions from that layout. Rows shorter than the columns plus dimensions are
	 * ignored. Earlier rows whose '|'-joined unique values equal those of a new row are removed.
	 */
	private void doubleCheckUnique(SaveCommand oldSaveCommand, Map<String, Boolean> uniqueMap, SaveCommand saveCommand) {
		String[] commandCols = oldSaveCommand.getCols();
		String[] commandDims = oldSaveCommand.getDims();
		List<Integer> uniqueIndex = new ArrayList<>();
		for(int i=0;i<commandCols.length;i++){
			String commandCol = commandCols[i];
			if(Boolean.TRUE.equals(uniqueMap.get(commandCol))){
				uniqueIndex.add(i);
			}
		}
		for(int i=0;i<commandDims.length;i++){
			String commandDim = commandDims[i];
			if(Boolean.TRUE.equals(uniqueMap.get(commandDim))){
				uniqueIndex.add(i + commandCols.length);
			}
		}
		if(CollectionUtils.isEmpty(uniqueIndex)){
			return;
		}
		// Keys use String.valueOf, so null becomes 'null' and a BigDecimal keeps its scale. 1.5
		// and 1.50 give different keys here.
		Set<String> uniqueRowValue = new HashSet<>();
		saveCommand.getValue().forEach(row->{
			if(row.length >= commandCols.length + commandDims.length) {
				StringJoiner stringJoiner = new StringJoiner("|");
				uniqueIndex.forEach(index->{
					stringJoiner.add(String.valueOf(row[index]));
				});
				uniqueRowValue.add(stringJoiner.toString());
			}
		});
		for(Iterator<Object[]> iterator = oldSaveCommand.getValue().iterator();iterator.hasNext();){
			Object[] cols = iterator.next();
			if(cols.length >= commandCols.length + commandDims.length) {
				StringJoiner stringJoiner = new StringJoiner("|");
				uniqueIndex.forEach(index->{
					stringJoiner.add(String.valueOf(cols[index]));
				});
				if(uniqueRowValue.contains(stringJoiner.toString())){
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The overload without an earlier command, which skips the pending-row deduplication.
	 */
	private SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
									   ExtendResultSet extendResultSet,boolean isBatch) {
		return getSaveCommand(outline,colNumbers,values,extendResultSet,isBatch,null);
	}

	/**
	 * Rejects an empty column list and one containing Chinese characters. It sets '<model>neeSum'
	 * to false in the thread cache, loads the model's rows for an empty scope with the 'ATTotal'
	 * default, and requires an enabled model.
	 */
	private ExtendResultSet beforeInsertRow(IOutline outline, String dataModelNum, String colNumbers) {
		if (StringUtils.isEmpty(colNumbers)) {
			throw new BizRuleException(
					ResManager.loadKDString("字段编码不能为空。", "ScriptBuiltinExtHelper_31", "fi-bcm-business", new Object[0]));
		}
		if(ExpCommonValidateUtil.isContainChinese(colNumbers)) {
			throw new BizRuleException(
					ResManager.loadKDString("表达式中包含中文字符。", "ScriptBuiltinExtHelper_24", "fi-bcm-business", new Object[0]));
		}
		ThreadCache.put(dataModelNum+"neeSum", false);
		ExtendResultSet extendResultSet = getExtendModel(dataModelNum, outline, new XDMScopeInfo(), "ATTotal");
		checkEnable(extendResultSet);
		return extendResultSet;
	}

	@Override
	public void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
		// Runs only with a non-null scope and an edit right. Rows are deleted immediately, and the
		// prepared pair is discarded.
		if(xdmScopeInfo != null && BizRuleUtil.canEditExtData(outline, xdmScopeInfo)){
			delRows(outline, datamodelNum, xdmScopeInfo,true);
		}
	}

	/**
	 * Filters on context dimensions are refused because the context fixes them. Only rows whose
	 * original Entity value equals the context entity (the part after the first '_') are targeted.
	 * Returns the ids and a clear command, which is null when no row matched. Returns null without
	 * an edit right or when the query needs summing.
	 */
	private Pair<List<Long>, SaveCommand> delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo, boolean isRealTime) {
		if (xdmScopeInfo == null) {
			throw new BizRuleException(
					ResManager.loadKDString("模型范围不能为空。", "ScriptBuiltinExtHelper_32", "fi-bcm-business", new Object[0]));
		}
		if(BizRuleUtil.canEditExtData(outline, xdmScopeInfo)){
			Set<String> outLineDims = outline.getComputingContext().getScopeItems().keySet();
			for(XDMDimensionFilterItem xdmFilter : xdmScopeInfo.getXdmFilters()) {
				if(outLineDims.contains(xdmFilter.getName())) {
					throw new BizRuleException(ResManager.loadKDString("不能delRows函数中指定上下文维度的成员范围。", "ScriptBuiltinExtHelper_33", "fi-bcm-business", new Object[0]));
				}
			}
			ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "ATTotal");
			checkEnable(extendResultSet);
			if (extendResultSet.getQueryCommand().isNeedSum()) {
				return null;
			}
			// 只删除当前上下文实体的行
			String entity = (String) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM)).p2;

			// A context entity such as 'P_E1' compares as 'E1'. Rows of other entities in the
			// scope are kept.
			final String ctxEntity = entity.contains("_") ? entity.split("_", 2)[1] : entity;
			List<Long> deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows())
                                              .filter(row -> ctxEntity.equals(row.getOriginalValue(PresetConstant.ENTITY_DIM)))
                                              .map(EDRow::getPkId)
                                              .collect(Collectors.toList());
			QueryCommand queryCommand = extendResultSet.getQueryCommand();
			SaveCommand clearCommand = null;
			if(CollectionUtils.isNotEmpty(deleteIds)){
				clearCommand = new SaveCommand(queryCommand.getShowNumber(), queryCommand.getExtGroup(),
						queryCommand.getDatamodel());
				clearCommand.setFixDim(queryCommand.getFixDims());
				clearCommand.setParentOrg(queryCommand.getParentOrg());
				clearCommand.setDims(queryCommand.getDimselects());
				clearCommand.setCols(queryCommand.getExtselects());
			}
			// Deletes only in real-time mode. copy passes false and lets overwrite perform the
			// deletion together with its inserts.
			if(isRealTime && clearCommand != null){
				ExtendService.deleteDataBySaveInfo(deleteIds, clearCommand);
			}
			return Pair.onePair(deleteIds, clearCommand);
		}else{
			return null;
		}
	}

	@Override
	public BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
		if(extendsModel == null) {
			throw new BizRuleException(ResManager.loadKDString("getColSum函数参数中指定的拓展数据模型编码无效。", "AbstractBizRuleExtFuncService_2", "fi-bcm-business", new Object[0]));
		}
		checkValidXDMScopeInfo(extendsModel,xdmScopeInfo);
		FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(number);
		ExtField extField = fieldEntry.getExtField();
		// Only 'numext' fields are summed. Text and date fields fail with the non-numeric message.
		if(extField.getMapped().contains("numext")) {
			// Removing the large 'in' filters changes the caller's XDMScopeInfo. getSumResult then
			// applies them row by row.
			Map<String, Set<String>> bigMembersInData = getBigMembersInData(xdmScopeInfo);
			if(!bigMembersInData.isEmpty()){
				xdmScopeInfo.getXdmFilters().removeIf(filter -> bigMembersInData.containsKey(filter.getName()));
			}
			boolean xdmScopeMultiDim = BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo);
			if(xdmScopeMultiDim){
				throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
			}
			Map<String, String[]> dimNumMap = new HashMap<>(16);
			Map<String, String> dimQcpMap = new HashMap<>(16);
			// The remaining scope is queried with the 'ATTotal' default. Rows that pass the query
			// are then filtered in memory by the large sets.
			QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
			ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
			return getSumResult(outline, number, bigMembersInData, extendResultSet);
		}else {
			throw new BizRuleException(String.format(ResManager.loadKDString("字段%s非数据类型，无法获取合计数。", "ScriptBuiltinExtHelper_34", "fi-bcm-business", new Object[0]), number));
		}
	}

	/**
	 * Adds the field over every row that matches all in-memory sets. A set whose column is missing
	 * from the metadata is ignored. For example, rows (E1, 10) and (E2, 5) with {Entity:{E1}} give
	 * 10.
	 */
	private BigDecimal getSumResult(IOutline outline, String number, Map<String, Set<String>> bigMembersInData,
			ExtendResultSet extendResultSet) {
		BigDecimal sum = BigDecimal.ZERO;
		EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
		EDRow[] rows = extendResultSet.getEdResultSet().getRows();
		for(EDRow row:rows) {
			List<Object> values = row.getValues();
			boolean matchAll = true;
			for(Map.Entry<String, Set<String>> entry:bigMembersInData.entrySet()) {
				String key = entry.getKey();
				Set<String> valueSet = entry.getValue();
				int colIndex = metaData.getColIndex(key);
				if(colIndex<0) {
					continue;
				}
				if(!valueSet.contains(values.get(colIndex).toString())) {
					matchAll = false;
					break;
				}
			}
			if(!matchAll) {
				continue;
			}
			sum = sum.add((BigDecimal)values.get(metaData.getColIndex(number)));
		}
		return sum;
	}

    /**
     * Sums a field without a script outline. It builds one from params, caches result sets per
     * thread under the key below and by extScope list, and then applies the dimScope member sets
     * in memory through getSumResult.
     */
    public BigDecimal getColSum(String cube, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModel, cube);
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(cube, params.get(SysDimensionEnum.Entity.getNumber()).p1);
        // Cache key joins cube, data model, entity parent and entity numbers, then scenario, year,
        // period, currency, process and audit trail numbers with "|", e.g.
        // "C1|DM1|P|E|S|2024|M1|CNY|IRpt|EntityInput" ("null" without an AuditTrail pair). It is
        // built from the entity's parent, so every entity is expected to have one.
        String cacheKey = new StringJoiner("|").add(cube).add(dataModel).add(entityNode.getParent().getNumber()).add(entityNode.getNumber()).add(params.get(SysDimensionEnum.Scenario.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Year.getNumber()).p2).add(params.get(SysDimensionEnum.Period.getNumber()).p2).add(params.get(SysDimensionEnum.Currency.getNumber()).p2).add(params.get(SysDimensionEnum.Process.getNumber()).p2)
                .add(params.get(SysDimensionEnum.AuditTrail.getNumber()) == null ? null : params.get(SysDimensionEnum.AuditTrail.getNumber()).p2).toString();
        // One map per cache key, from an extScope list to its result set. getSameExtScopeResult
        // compares the lists while ignoring order.
        Map<List<String>, ExtendResultSet> cacheMap = (Map<List<String>, ExtendResultSet>)ThreadCache.get(cacheKey, HashMap::new);
        ExtendResultSet extendResultSet = getSameExtScopeResult(cacheMap, extScope);
        Map<String, Set<String>> dimValuesMap = getDimValuesMap(cube, MemberReader.findModelIdByNum(cube), dimScope);
        IOutline outline = transferToOutline(cube, params);
        // The query runs when nothing is cached or when extScope is not empty. Only an empty
        // extScope reuses a cached result.
        if (extendResultSet == null || CollectionUtils.isNotEmpty(extScope)) {
            Set<String> extendsNumbers = extendsModel.getExtFieldEntry().stream().map(e -> e.getExtField().getNumber()).collect(Collectors.toSet());
            List<XDMScopeInfo> inScopeInfos = new ArrayList<XDMScopeInfo>();
            List<XDMScopeInfo> notInScopeInfos = new ArrayList<XDMScopeInfo>();
            // Each extScope entry is 'field@@code@@value' or 'field@@code', e.g. 'amt@@5@@100'.
            // getCondition sorts the entries into include and exclude scopes.
            for (String scopeStr : extScope) {
                String[] split = scopeStr.split("@@");
                if (split.length == 3) {
                    this.getCondition(split[0], split[1], split[2], inScopeInfos, notInScopeInfos, extendsModel);
                    continue;
                }
                this.getCondition(split[0], split[1], (String)null, inScopeInfos, notInScopeInfos, extendsModel);
            }
            // The AuditTrail from params becomes an include condition with code '1', which is
            // 'in'.
            if (params.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
                this.getCondition(SysDimensionEnum.AuditTrail.getNumber(), "1", params.get(SysDimensionEnum.AuditTrail.getNumber()).p2, inScopeInfos, notInScopeInfos, extendsModel);
            }
            XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
            XDMScopeInfo finalXdmScopeInfo = xdmScopeInfo;
            // Include scopes are added through XDMScope with the model's extension field numbers.
            // Exclude scopes are then applied one by one through except.
            inScopeInfos.forEach(in -> finalXdmScopeInfo.XDMScope(extendsModel.getNumber(), extendsNumbers, new Object[]{in}));
            for (XDMScopeInfo no : notInScopeInfos) {
                xdmScopeInfo = (XDMScopeInfo)xdmScopeInfo.except(new Object[]{no});
            }
            checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
            Map<String, String[]> dimNumMap = new HashMap(16);
            Map<String, String> dimQcpMap = new HashMap<String, String>(16);
            QFilter qf = this.addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = this.getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            cacheMap.put(extScope, extendResultSet);
        }
        return this.getSumResult(outline, fieldNumber, dimValuesMap, extendResultSet);
    }

    /**
     * 根据给的维归组织选择面，获取选择面的编码集合
     */
    private Map<String, Set<String>> getDimValuesMap(String cube, Long modelId, Map<String, String> dimScope) {
        Map<String, Set<String>> res = new HashMap<String, Set<String>>();
        String value;
        for (Map.Entry<String, String> entry : dimScope.entrySet()) {
            Set<String> numbers = new HashSet<String>();
            // Each dimension's value is a JSON list of {id, number, scope}. The scope is parsed as
            // an int for MembRangeItem, and number names the base member.
            List<Map<String, String>> scopes = (List<Map<String, String>>) SerializationUtils.fromJsonString(entry.getValue(), List.class);
            for (Map<String, String> scope : scopes) {
                String id = scope.get("id");
                String number = scope.get("number");
                value = scope.get("scope");
                String entityNumber = MemberReader.getEntityNumberByDim(cube, entry.getKey());
                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(cube, entry.getKey(), number);
                if (SysDimensionEnum.InternalCompany.getNumber().equals(entry.getKey())) {
                    // For InternalCompany the members come from matchItem4UnmodifiableSet. For
                    // every dimension, each scope entry adds its members to the set, so all
                    // entries in the JSON list take effect.
                    numbers.addAll(new MembRangeItem(entityNumber, memberNode.getId(), number, Integer.parseInt(value), false, modelId).matchItem4UnmodifiableSet());
                    continue;
                }
                Set<String> temp = new HashSet<String>();
                new MembRangeItem(entityNumber, memberNode.getId(), number, Integer.parseInt(value), false, modelId).matchItems(item -> temp.add(item.getNumber()));
                numbers.addAll(temp);
            }
            // Dimensions that resolve to no members are left out, so getSumResult does not filter
            // on them.
            if (numbers.isEmpty()) continue;
            res.put(entry.getKey(), numbers);
        }
        return res;
    }

    /**
     * 转换成outline
     */
    private IOutline transferToOutline(String cube, Map<String, Pair<Long, String>> params) {
        // params become the common parameters of a BizRuleExecParam. Those parameters seed the
        // ComputingContext of a new Outline on the cube's OLAP connection.
        OlapConnection olapConnection = RuleExecuteServiceHelper.getOlapConnection(cube);
        Outline outline = new Outline(olapConnection);
        BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
        params.forEach((k, v) -> bizRuleExecParam.addCommonParamPair(k, v));
        outline.setComputingContext(new ComputingContext(olapConnection, outline, bizRuleExecParam.getCommonParam()));
        return outline;
    }
    /**
     * 把取数条件构造成XRuns
     */
    private void getCondition(String item, String code, String value, List<XDMScopeInfo> inScopeInfos, List<XDMScopeInfo> notInScopeInfos, ExtendsModel extendsModel) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        filterItem.setName(item);
        // '1' in, '3' like, '5' >, '7' <, '9' is null and '10' is not null go to the include list.
        // '2' in, '4' like, '6' < and '8' > go to the exclude list. Any other code adds no scope.
        switch (code) {
            case "1": {
                filterItem.setCondition("in");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "2": {
                filterItem.setCondition("in");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "3": {
                filterItem.setCondition("like");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "4": {
                filterItem.setCondition("like");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "5": {
                filterItem.setCondition(">");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "6": {
                filterItem.setCondition("<");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "7": {
                filterItem.setCondition("<");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "8": {
                filterItem.setCondition(">");
                notInScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "9": {
                filterItem.setCondition("is null");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
            case "10": {
                filterItem.setCondition("is not null");
                inScopeInfos.add(new XDMScopeInfo(Collections.singletonList(filterItem)));
                break;
            }
        }
        // Extension fields get typed values, as a list when the input has commas. Other names keep
        // the raw string. The item is already in a scope list, so setting values here still
        // affects it.
        if (extendsModel.getFieldEntryByNumber(item) != null && extendsModel.getFieldEntryByNumber(item).getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
            extendsModel.getFieldEntryByNumber(item).getExtField();
            Object valueByType = this.getValueByType(extendsModel, item, value, code);
            if (valueByType instanceof List) {
                filterItem.setValues((List)valueByType);
            } else if (valueByType != null) {
                filterItem.setValues(Collections.singletonList(valueByType));
            }
        } else if (value != null) {
            filterItem.setValues(Collections.singletonList(value));
        }
    }
    /**
     * 根据配置转换对应的类型对象，如果含有逗号，则返回集合。
     */
    private Object getValueByType(ExtendsModel extendsModel, String field, String value, String code) {
        // An empty value returns null, so the condition is left without values.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        boolean multiValue = value.contains(",");
        Object res;
        // For date fields each part is parsed. Unparsable parts inside a list become null, and an
        // unparsable single value stays a String.
        if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("dateext")) {
            try {
                if (multiValue) {
                    String[] splits = value.split(",");
                    res = Arrays.stream(splits).map(s -> {
                        try {
                            return DateTimeUtils.parseDate(s);
                        } catch (ParseException e) {
                            return null;
                        }
                    }).collect(Collectors.toList());
                } else {
                    res = DateTimeUtils.parseDate(value);
                }
            } catch (ParseException e) {
                res = value;
            }
        } else if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("numext")) {
            // Numeric fields become BigDecimal. A non-numeric part throws NumberFormatException
            // out of the conversion.
            if (multiValue) {
                String[] splits = value.split(",");
                res = Arrays.stream(splits).map(BigDecimal::new).collect(Collectors.toList());
            } else {
                res = new BigDecimal(value);
            }
        } else if (multiValue) {
            String[] splits = value.split(",");
            res = Arrays.asList(splits);
        } else {
            // For ParamConstant's LIKE and NOT_LIKE codes, a single text value without '%' is
            // wrapped, so 'abc' becomes '%abc%'.
            if ((ParamConstant.MethodEnum.LIKE.getCode().equals(code) || ParamConstant.MethodEnum.NOT_LIKE.getCode().equals(code)) && !value.contains("%")) {
                value = "%" + value + "%";
            }
            res = value;
        }
        return res;
    }

    /**
     * 根据取数范围在map中查找结果集
     */
    private ExtendResultSet getSameExtScopeResult(Map<List<String>, ExtendResultSet> resultSetMap, List<String> extScope) {
        // Returns the first cached result whose scope list holds the same entries, or null when
        // none matches.
        for (Map.Entry<List<String>, ExtendResultSet> entry : resultSetMap.entrySet()) {
            List<String> src = entry.getKey();
            if (!isSameExtScope(src, extScope)) continue;
            return entry.getValue();
        }
        return null;
    }

    /**
     * Lists match when they have the same size and every src entry is found in extScope, whatever
     * the order.
     */
    private boolean isSameExtScope(List<String> src, List<String> extScope) {
        if (src.size() == extScope.size()) {
            for (String conditionStr : src) {
                Optional<String> first = extScope.stream().filter(scope -> scope.equals(conditionStr)).findFirst();
                if (!first.isPresent()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public Object[] getColValue(IOutline outline, long id, String number, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        Map<String, String[]> dimNumMap = new HashMap<String, String[]>(16);
        Map<String, String> dimQcpMap = new HashMap<String, String>(16);
        ExtendsModel extendsModel = ExtendService.existExtendModel(datamodelNum, outline.getModelNum());
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getColValue函数参数中指定的拓展数据模型编码无效。",
                    "AbstractBizRuleExtFuncService_3", "fi-bcm-business", new Object[0]));
        }
        checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        QFilter qf = this.addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        ExtendResultSet extendResultSet = this.getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        // One result per queried row, in row order, read from the number column.
        Object[] results = new Object[extendResultSet.getEdResultSet().getRows().length];
        int count = 0;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            results[count] = values.get(metaData.getColIndex(number));
            // Date values are returned as 'yyyy/MM/dd' text. Other values are returned as the row
            // holds them.
            if (values.get(metaData.getColIndex(number)) instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                results[count] = dateFormat.format((Date)results[count]);
            }
            ++count;
        }
        return results;
    }

	@Override
	public WhenFilterItem when(IOutline outline, Object[] args) {
		WhenFilterItem whenFilterItem = new WhenFilterItem();
		Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		// Each non-empty argument is one condition, and null or empty arguments are skipped.
		for (Object arg : args) {
			if (arg == null || arg.toString().isEmpty()) {
				continue;
			}
			String str = arg.toString();
			// Commas are only allowed inside .in(...). 's.a=1,s.b=2' in one argument is rejected,
			// while 's.a.in(1,2)' passes.
			if (str.replaceAll("\\.in\\([^)]*\\)", "").contains(",")) {
				throw new BizRuleException(
						String.format(
								ResManager.loadKDString(
										"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
										"ScriptBuiltinExtHelper_47",
										"fi-bcm-computing", new Object[0]),
								ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码",
										"ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
			}
			// The field-to-field pattern is checked first because such text also matches the
			// equality pattern. Short dimension numbers are expanded to full numbers.
			if (WHEN_SPECIAL_PATTERN.matcher(str).find()) {
				String[] splits = str.split("=");
				String left = splits[0];
				String right = splits[1];
				String[] lefts = left.split("\\.");
				String[] rights = right.split("\\.");
				SpecialFilterItem specialFilterItem;
				// The 's.' side always becomes the source column, so 't.B = s.A' gives source A
				// and target B.
				if ("s".equals(lefts[0])) {
					specialFilterItem = new SpecialFilterItem(
							shortNums.getOrDefault(lefts[1].trim(), lefts[1]).trim(), 
							shortNums.getOrDefault(rights[1].trim(), rights[1].trim()));
				} else {
					specialFilterItem = new SpecialFilterItem(
							shortNums.getOrDefault(rights[1].trim(), rights[1]).trim(), 
							shortNums.getOrDefault(lefts[1].trim(), lefts[1].trim()));
				}
				whenFilterItem.addSpecial(specialFilterItem);
			} else if (WHEN_EQUAL_PATTERN.matcher(str).find()) {
				// "s.a = 'x'" gives a = x: the field is the text after the first dot and the
				// quotes are removed.
				String[] splits = str.split("=");
				String col = splits[0].split("\\.")[1].trim();
				NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(col, col), "=");
				String value = splits[1].trim();
				if (value.contains("'")) {
					value = value.replaceAll("'", "");
				}
				normalFilterItem.setValue(value);
				whenFilterItem.addNormal(normalFilterItem);
			} else if (WHEN_IN_PATTERN.matcher(str).find()) {
				// "s.a.in('x', y)" gives a in [x, y]. The list is the text between the first '('
				// and the first ')', split on commas and trimmed.
				String[] splits = str.split("\\.");
				NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(splits[1].trim(), splits[1].trim()), "in");
				String valueStr = splits[2].substring(splits[2].indexOf("(") + 1, splits[2].indexOf(")"));
				for (String val : valueStr.split(",")) {
					String value = val.trim();
					if (value.contains("'")) {
						value = value.replaceAll("'", "");
					}
					normalFilterItem.addValue(value);
				}
				whenFilterItem.addNormal(normalFilterItem);
			} else {
				// Any other form is rejected with the invalid-condition message.
				throw new BizRuleException(
						String.format(
								ResManager.loadKDString(
										"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
										"ScriptBuiltinExtHelper_47",
										"fi-bcm-computing", new Object[0]),
								ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码",
										"ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
			}
		}
		return whenFilterItem;
	}

    @Override
    public void xCopy(IOutline iOutline, Object[] argv) {
        // Arguments: target AuditTrail, target model, target fields, source model, source fields,
        // then optional WhenFilterItems built by when().
        if (argv.length < 5) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), new Object[]{"xCopy", 5});
        }
        // A value such as 'AuditTrail@X' keeps only X. The member must exist and have storage type
        // STORAGE.
        String tarAuditTrail = argv[0] == null ? "" : argv[0].toString();
        if(tarAuditTrail.contains("@")) {
            tarAuditTrail = tarAuditTrail.split("@", 2)[1];
        }
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(iOutline.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), tarAuditTrail);
        if(memberByNumber == IDNumberTreeNode.NotFoundTreeNode || memberByNumber.getStorageType() != StorageTypeEnum.STORAGE) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的目标审计线索","ScriptBuiltinExtHelper_48","fi-bcm-computing",new Object[0])));
        }
        String tarDMNumber = argv[1] == null ? "" : argv[1].toString();
        ExtendsModel tarExtendModel = ExtendService.existExtendModel(tarDMNumber, iOutline.getModelNum());
        // The target model must exist, be enabled, and not belong to the equity group.
        if (tarExtendModel == null || !"1".equals(tarExtendModel.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的目标拓展数据模型","ScriptBuiltinExtHelper_49","fi-bcm-computing",new Object[0])));
        }
        if (ExtendDimGroupType.getEnumByIndex(tarExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing",
                            new Object[]{}), "getXDMSet"));
        }
        String tarListNames = argv[2] == null ? "" : argv[2].toString();
        // Every target field must exist in the target model. Together they must include every
        // unique field of the model, so copied rows can be keyed.
        List<String> tarListNumbers = new ArrayList<String>(Arrays.asList(tarListNames.split(",")));
        tarListNumbers.stream().filter(number -> tarExtendModel.getFieldEntryByNumber(number) == null).findFirst().ifPresent(n -> {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s","ScriptBuiltinExtHelper_47","fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段","ScriptBuiltinExtHelper_50","fi-bcm-computing",new Object[0])));
        });
        List<String> uniqueFieldList = tarExtendModel.getFieldEntry().stream().filter(FieldEntry::getUniqueCheck).map(DynaEntityObject::getNumber).collect(Collectors.toList());
        uniqueFieldList.removeAll(tarListNumbers);
        if (uniqueFieldList.size() > 0) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s","ScriptBuiltinExtHelper_47","fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段","ScriptBuiltinExtHelper_50","fi-bcm-computing",new Object[0])));
        }
        // An empty source model or empty source field list falls back to the target's.
        String dmCode = argv[3] == null ? "" : argv[3].toString();
        if (dmCode.trim().length() == 0) {
            dmCode = tarDMNumber;
        }
        ExtendsModel srcExtendModel = ExtendService.existExtendModel(dmCode, iOutline.getModelNum());
        if (srcExtendModel == null || !"1".equals(srcExtendModel.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",new Object[0]),ResManager.loadKDString("指定了无效的来源拓展数据模型","ScriptBuiltinExtHelper_51","fi-bcm-computing",new Object[0])));
        }
        if (ExtendDimGroupType.getEnumByIndex(srcExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing", new Object[]{}), "xCopy"));
        }
        String dmListNames = argv[4] == null ? "" : argv[4].toString();
        if (dmListNames.trim().length() == 0) {
            dmListNames = tarListNames;
        }
        List<String> dmListNumbers = new ArrayList<String>(Arrays.asList(dmListNames.split(",")));
        dmListNumbers.stream().filter(number -> srcExtendModel.getFieldEntryByNumber(number) == null).findFirst().ifPresent(n -> {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s","ScriptBuiltinExtHelper_47","fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的来源拓展字段","ScriptBuiltinExtHelper_52","fi-bcm-computing",new Object[0])));
        });
        // Source and target fields pair up by position. Extension pairs must have the same kind,
        // date, number or text.
        if (dmListNumbers.size() != tarListNumbers.size()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",new Object[]{}),ResManager.loadKDString("源和目标拓展字段数量不一致","ScriptBuiltinExtHelper_56","fi-bcm-computing",new Object[0])));
        }

        IntStream.range(0, dmListNumbers.size()).forEach(ind -> {
            FieldEntry srcFieldEntry = srcExtendModel.getFieldEntryByNumber(dmListNumbers.get(ind));
            FieldEntry tarFieldEntry = tarExtendModel.getFieldEntryByNumber(tarListNumbers.get(ind));
            if(FieldTypeEnum.EXT_FIELD.getType() == srcFieldEntry.getFieldType() && FieldTypeEnum.EXT_FIELD.getType() == tarFieldEntry.getFieldType()) {
                String exField = srcFieldEntry.getExtField().getMapped();
                String tarExField = tarFieldEntry.getExtField().getMapped();
                if ((exField.contains("dateext") && !tarExField.contains("dateext")) ||
                        (exField.contains("numext") && !tarExField.contains("numext")) ||
                        (exField.contains("textext") && !tarExField.contains("textext"))) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s","ScriptBuiltinExtHelper_47","fi-bcm-computing",new Object[0]), ResManager.loadKDString("源和目标拓展字段类型不一致","ScriptBuiltinExtHelper_57","fi-bcm-computing",new Object[0])));
                }
            }
        });

        List<WhenFilterItem> filterItemList = new ArrayList<>(10);
        // With no conditions, the source is read for the target AuditTrail only. A condition
        // without an AuditTrail equality gets one for the target AuditTrail added below.
        if(argv.length == 5) {
            WhenFilterItem filterItem = new WhenFilterItem();
            NormalFilterItem normalFilterItem = new NormalFilterItem(SysDimensionEnum.AuditTrail.getNumber(), "=");
            normalFilterItem.setValue(tarAuditTrail);
            filterItem.addNormal(normalFilterItem);
            filterItemList.add(filterItem);
        }
        for(int i = 5; i< argv.length;i++) {
            if(!(argv[i] instanceof WhenFilterItem)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",
                        new Object[]{}),ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing",
                        new Object[]{})));
            }
            WhenFilterItem filterItem = (WhenFilterItem) argv[i];
            Optional<NormalFilterItem> first = filterItem.getNormals().stream().filter(n -> SysDimensionEnum.AuditTrail.getNumber().equals(n.getCol()) || SysDimensionEnum.AuditTrail.getShortnumber().equals(n.getCol())).findFirst();
            if(!first.isPresent()) {
                filterItem.addATNormal(tarAuditTrail);
            }
           filterItemList.add(filterItem);
        }
        // checkDimFilter turns conditions on context dimensions and AuditTrail into member sets
        // for the source query. The other equalities and 'in' lists become field filters below.
        Map<String,Set<String> > checkDimFilter = checkDimFilter(iOutline, filterItemList,srcExtendModel,tarExtendModel);
        Map<String,String []> dimNumMap4Query = new HashMap<>(16);
        Map<String,String> dimQcpMap4Query = new HashMap<>(16);
        for(Map.Entry<String,Set<String>> e: checkDimFilter.entrySet()) {
            dimNumMap4Query.put(e.getKey(),e.getValue().toArray(new String [0]));
            dimQcpMap4Query.put(e.getKey(),"in");
        }

        // Each condition group is ANDed inside itself, and the groups are ORed with each other.
        QFilter qf = null;
        boolean existSpecial = false;
        for(WhenFilterItem filterItem:filterItemList) {
            if(filterItem.getNormals().size() > 0) {
                QFilter otherFilter = getQFilterByWhenFilterItem(filterItem, srcExtendModel);
                if (otherFilter != null) {
                    if (qf == null) {
                        qf = otherFilter;
                    } else {
                        qf.or(otherFilter);
                    }
                }
            }
            // Any field-to-field condition switches xCopy from inserting new rows to updating
            // matched target rows.
            if(!existSpecial) {
                existSpecial = filterItem.getSpecials().size() > 0;
            }
        }
        QueryCommand srcQueryCommand = getQueryCommand(iOutline, srcExtendModel, qf, "", "",dimNumMap4Query,dimQcpMap4Query);
        EDResultSet srcResultSet = ExtDataServiceHelper.queryData(srcQueryCommand);

        // 目标数据集
        ExtendResultSet tarResultSet = getExtendModel(tarDMNumber, iOutline, new XDMScopeInfo(), tarAuditTrail);
        if(tarResultSet.getQueryCommand().isNeedSum()) {
            // 需要汇总时不复制，直接返回
            return;
        }
        List<List<Object>> ins = new ArrayList<>();
        if(existSpecial) {
            // One list of (source column, target column) pairs per condition group that has
            // field-to-field parts.
            List<List<Pair<String,String>>> pairList = new ArrayList<>();
            for(WhenFilterItem filterItem: filterItemList) {
                if(filterItem.getSpecials().size() > 0) {
                    List<Pair<String,String>> itemlist = new ArrayList<>(10);
                    for(SpecialFilterItem special: filterItem.getSpecials()) {
                        String srcCol = special.getSrcCol();
                        String tarCol = special.getTarCol();
                        itemlist.add(Pair.onePair(srcCol,tarCol));
                    }
                    pairList.add(itemlist);
                }
            }
            // 来源目标映射，key为目标数据模型PK_ID，value为来源key-value
            Map<Long,Map<String, Object>> updateRows = new HashMap<>();
            // 匹配到的来源数据
            Set<Long> srcIds = new HashSet<>();

            // 目标数据总计
            int tarSize = 0;
            // A group matches when all its pairs are equal: BigDecimal and Date by compareTo,
            // String trimmed, otherwise both null. A source and target row are linked when any
            // group matches.
            for(EDRow src : srcResultSet.getRows()) {
                for(EDRow tar : tarResultSet) {
                    List<Boolean> exists = new ArrayList<>(10);

                    for(List<Pair<String,String>> pairs: pairList) {
                        boolean exist = true;
                        for(Pair<String,String> pair: pairs) {
                            if(exist) {
                                String srcCol = pair.p1;
                                String tarCol = pair.p2;
                                Object srcValue = src.getOriginalValue(srcCol);
                                Object tarValue = tar.getOriginalValue(tarCol);
                                if(srcValue instanceof BigDecimal) {
                                    exist = ((BigDecimal) srcValue).compareTo((BigDecimal) tarValue) == 0;
                                } else if(srcValue instanceof Date) {
                                    exist = ((Date) srcValue).compareTo((Date) tarValue) == 0;
                                } else if(srcValue instanceof String) {
                                    exist = srcValue.toString().trim().equals(tarValue.toString().trim());
                                } else {
                                    exist = srcValue == null && tarValue == null;
                                }
                            }
                        }
                        exists.add(exist);
                    }
                    // 满足条件的筛选结果
                    if(exists.contains(Boolean.TRUE)) {
                        // Each target row takes its values from the first source row that matches
                        // it, copying source field i into target field i.
                        srcIds.add(src.getPkId());
                        if(!updateRows.containsKey(tar.getPkId())) {
                            Map<String, Object> valueMap = new HashMap<>(8);
                            IntStream.range(0,tarListNumbers.size()).forEach(index -> {
                                valueMap.put(tarListNumbers.get(index),src.getOriginalValue(dmListNumbers.get(index)));
                            });
                            updateRows.put(tar.getPkId(),valueMap);
                        }
                    }
                }
            }
            // The count of distinct matched source rows must equal the target row count, or
            // nothing is written. For example, three target rows and two matched sources fail.
            if(srcIds.size() != tarResultSet.getEdResultSet().getRows().length) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",
                        new Object[]{}),ResManager.loadKDString("筛选条件下源和目标数量不一致无法复制", "ScriptBuiltinExtHelper_58", "fi-bcm-computing",
                        new Object[]{})));
            }

            // Only matched target rows are updated. No rows are added on this path.
            tarResultSet.setUpdateValues(updateRows);
            tarResultSet.save();
        } else {
            String finalAtCode = tarAuditTrail;
            // Each source row gives the values of the source fields it has, in the source field
            // order, with the target AuditTrail added at the end.
            srcResultSet.iteratorRows(row -> {
                tarResultSet.getEdResultSet().getMetaData().getColMetaDatas();
                List<Object> values = new ArrayList<>(tarListNumbers.size());
                for(String col: dmListNumbers) {
                    int ind1 = row.getMetaData().getColIndex(col);
                    if(ind1 >= 0) {
                        values.add(row.getOriginalValue(col));
                    }
                }
                values.add(finalAtCode);
                ins.add(values);
            });
            SaveCommand old = null;
            int ind = 0;
            // Adds AuditTrail to the target column list, so it lines up with the value appended to
            // every row.
            String newTarListNames = tarListNames + "," + SysDimensionEnum.AuditTrail.getNumber();
            for (List<Object> in : ins) {
                // Row 0 starts the command. Later rows are built with that command passed in, so
                // rows with the same unique key are deduplicated, and then their inserts and
                // updates are merged.
                SaveCommand saveCommand = getSaveCommand(iOutline, newTarListNames, in.toArray(), tarResultSet, false, old);
                if (ind == 0) {
                    old = saveCommand;
                } else {
                    SaveCommand saveCommand1 = getSaveCommand(iOutline, newTarListNames, in.toArray(), tarResultSet, false, old);
                    if(old != null) {
                        old.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                        old.getValue().addAll(saveCommand1.getValue());
                    }
                }
                ind++;
            }
            // Saves through save(), so the merge-org edit check runs on the merged command.
            if(ins.size() > 0) {
                save(iOutline, old);
            }
        }
    }

    @Override
    public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
        String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
    }

    @Override
    public void insertRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands,
        String investOrg, String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed){
    }

    @Override
    public void delRows(IOutline outline, String dataModelNum,String investOrg, String investedOrg, String ownType, boolean isCustomed) {
    }

    @Override
    public Object getColValue(IOutline outline, long id, String number, String dataModelNum, String investOrg,
        String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap) {
        return null;
    }


    /**
     * Collects member sets for context dimensions and AuditTrail from the conditions: '=' gives
     * one value, 'in' all values, and a later item for the same column replaces the earlier set.
     * Field-to-field conditions may not use these dimensions, and their fields must exist. Context
     * dimensions with no condition take the context member, and a filtered one may hold only one
     * value.
     */
    private Map<String, Set<String>> checkDimFilter(
                                                         IOutline outline,
                                                         List<WhenFilterItem> filterItems,
                                                         ExtendsModel srcExtendModel,
                                                         ExtendsModel tarExtendModel) {
        Map<String, Set<String>> result = new HashMap<>();
        // AuditTrail is added so that conditions on it become member filters, like the context
        // dimensions.
        Set<String> ctxDims = new HashSet<>(outline.getComputingContext().getScopeItems().keySet());
        ctxDims.add(DimTypesEnum.AUDITTRIAL.getNumber());
        for (WhenFilterItem filterItem : filterItems){
            List<NormalFilterItem> normals = filterItem.getNormals();
            for (NormalFilterItem normal : normals){
                if(ctxDims.contains(normal.getCol())){
                    result.putIfAbsent(normal.getCol(), new HashSet<>());
                    result.put(normal.getCol(), "=".equals(normal.getCondition())
                        ? Collections.singleton(normal.getValue()) : new HashSet<>(normal.getValues()));
                }
            }
            for (SpecialFilterItem special : filterItem.getSpecials()){
                if((ctxDims.contains(special.getSrcCol()) || ctxDims.contains(special.getTarCol()))){
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47",
                            "fi-bcm-computing", new Object[0]), ResManager.loadKDString("暂不支持上下文及审计线索维度作为源和目标同时筛选的条件", "ScriptBuiltinExtHelper_55", "fi-bcm-computing", new Object[0])));
                }
                if (!ctxDims.contains(special.getSrcCol())){
                    if (srcExtendModel.getFieldEntryByNumber(special.getSrcCol()) == null
                            || null == tarExtendModel.getFieldEntryByNumber(special.getTarCol())){
                        throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47",
                                "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53",
                                "fi-bcm-computing", new Object[0])));
                    }

                }
            }
        }
        // If AuditTrail is not a context dimension, it skips the single-value check, so several
        // audit trails can be read.
        for (Map.Entry<String, Pair<Long, String>> scopeItem : outline.getComputingContext().getScopeItems().entrySet()){
            if (!result.containsKey(scopeItem.getKey())){
                result.put(scopeItem.getKey(), Collections.singleton(scopeItem.getValue().p2));
            }else {
                if(result.get(scopeItem.getKey()).size() > 1){
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47",
                            "fi-bcm-computing", new Object[0]), ResManager.loadKDString("暂不支持指定多个上下文维度值", "ScriptBuiltinExtHelper_54",
                            "fi-bcm-computing", new Object[0])));
                }
            }
        }
        return result;
    }

    /**
     * ANDs each equality or 'in' condition on a model field. Extension fields use their mapped
     * column and dimension fields the lowercase dimension number, with values converted by
     * transferValue. Conditions on default system dimensions not in the model are skipped, since
     * checkDimFilter handles them. Returns null when nothing was added.
     */
    private QFilter getQFilterByWhenFilterItem(WhenFilterItem whenFilterItem, ExtendsModel extendsModel) {
        QFilter finalFilter = null;
        for (NormalFilterItem normal : whenFilterItem.getNormals()) {
            FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(normal.getCol());
            if (fieldEntry != null) {
                String col;
                if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()){
                    col = fieldEntry.getExtField().getMapped();
                }else {
                    col = fieldEntry.getDimension().getNumber().toLowerCase();
                }
                Object value;
                if ("=".equals(normal.getCondition())){
                    value = transferValue(fieldEntry, normal.getValue());
                }else {
                    value = transferValues(normal.getValues(), fieldEntry);
                }
                if(finalFilter == null){
                    finalFilter = new QFilter(col, normal.getCondition(), value);
                }else {
                    finalFilter.and(col, normal.getCondition(), value);
                }
            } else if (!MODEL_DEFAULT_DIMS.contains(normal.getCol())){
                // A column that is neither a model field nor a default system dimension fails, so
                // a misspelled field is reported rather than ignored.
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47",
                        "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
            }
        }
        return finalFilter;
    }

    /**
     * Converts each string with transferValue and keeps nulls for values that could not be
     * converted.
     */
    private List<Object> transferValues(List<String> values, FieldEntry fieldEntry) {
        return values.stream().map(val -> transferValue(fieldEntry, val)).collect(Collectors.toList());
    }

    /**
     * For date columns it tries parseStrDate, then 'yyyy/MM/dd', and gives null if both fail. For
     * numeric columns it gives BigDecimal at scale 15, rounded half up, or null. Everything else
     * is returned unchanged.
     */
    private Object transferValue(FieldEntry fieldEntry, String val) {
        if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()){
            final String mapped = fieldEntry.getExtField().getMapped();
            if(mapped.contains("dateext")){
                try {
                    return DateTimeUtils.parseStrDate(val);
                } catch (ParseException e) {
                    try{
                        SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
                        return sp.parse(val);
                    }catch (ParseException ex){
                        return null;
                    }
                }
            }
            if (mapped.contains("numext")){
                try {
                    return new BigDecimal(val).setScale(15, BigDecimal.ROUND_HALF_UP);
                }catch (Exception e){
                    return null;
                }
            }
            return val;
        }
        return val;
    }

    /**
     * True only for Entity when the internal-trade mode of isIntrOnlyExectype is on.
     */
    public boolean isEntityDimAndIntrOnly(String dimNum) {
        return DimTypesEnum.ENTITY.getNumber().equals(dimNum) && this.isIntrOnlyExectype();
    }

    /**
     * Returns false in this class, so Entity input is refused and no internal-trade flags are set.
     */
    protected boolean isIntrOnlyExectype() {
        return false;
    }


    /**
     * 判断查询命令的维度过滤是否与当前计算上下文一致。
     *
     * @return true：一致，false：不一致。
     */
    public boolean checkIsSameContext(QueryCommand queryCommand) {
        // The filter map must hold an entry for every context dimension. Entity values are
        // compared by the part after '_'.
        ComputingContext context = queryCommand.getOutline().getComputingContext();
        Map<String, Pair<Long, String>> scopeItems = context.getScopeItems();
        Map<String, String[]> fixDims = queryCommand.getDimFilter();
        if (fixDims != null) {
            // 要求outline维度范围相同
            for (Map.Entry<String, Pair<Long, String>> entry : scopeItems.entrySet()) {
                String dim = entry.getKey();
                String val = entry.getValue().p2;
                if (SysDimensionEnum.Entity.getNumber().equals(dim) && val.contains("_")) {
                    val = val.split("_")[1];
                }
                String[] curs = fixDims.get(dim);
                // Only single-member filters must equal the context. A filter with several members
                // passes, and a null filter map returns true.
                if (curs.length == 1 && !val.equals(curs[0])) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void checkValidXDMScopeInfo(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo) {
        // A null scope passes. Only scopes without a model number are checked, and each of their
        // filter names must be a model field or AuditTrail.
        if (xdmScopeInfo != null && StringUtils.isEmpty(xdmScopeInfo.getExtendsmodelNumber())) {
            Optional<XDMDimensionFilterItem> first = xdmScopeInfo.getXdmFilters().stream().filter(item -> extendsModel.getFieldEntryByNumber(item.getName()) == null
                    && !SysDimensionEnum.AuditTrail.getNumber().equals(item.getName())).findFirst();
            if (first.isPresent()) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。",
                        "ScriptBuiltinExtHelper_19", "fi-bcm-business", new Object[0]), first.get().getName()));
            }
        }
    }

}
