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

/**
 * Default implementation of the extend-data script functions. getXDMSet resolves an extend data
 * model and a dimension scope from script arguments, queries the rows, and wraps them as an
 * ExtendResultSet.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractBizRuleExtFuncService.class);
    private static final String IN = "in";
    private static final String NOTIN = "not in";
    private static final String NOTLIKE = "not like";
    private static final String LIKE = "like";

    @Override
    public ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline) {
        // The returned type selects how args are read. Types 0 and 6 name the model directly and
        // use a dimension string (or nothing), 1 to 3 pass the model number then a scope, and 4, 5
        // and 7 take the model number from the scope object itself.
        int type = MethodParamsValidator.checkAndReturnParamType("getXDMSet", args);
        ExtendsModel extendsModel = null;
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        XDMScopeInfo xdmScopeInfo = null;
        QFilter qf = null;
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
                // With an order field but no direction, sorting defaults to descending ("D").
                orderType = "D";
                break;
            case 3:
                extendsModel = ExtendService.existExtendModel((String) args[0], outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                orderBy = (String) args[2];
                orderType = (String) args[3];
                // Only "A" or "D" are accepted, because getQueryCommand maps anything other than
                // "A" to DESC. Without this check a typo would silently sort descending.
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
        // A type outside 0 to 7 also reaches here with a null model and fails with the
        // invalid-model message.
        if (extendsModel == null) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数中指定的拓展数据模型编码无效。", "ScriptBuiltinExtHelper_2", "fi-bcm-business"));
        }

        // Equity-type working-paper models are rejected, so this function only serves the other
        // group types.
        if (ExtendDimGroupType.getEnumByIndex(extendsModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptBuiltinExtHelper_52", "fi-bcm-business"), "getXDMSet"));
        }
        // The scope may carry only one background dimension combination. This runs before any
        // scope-based filter is built.
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
        }
        // Types 0 and 6 carry no XDMScopeInfo, so the filter comes from the parsed dimension
        // string, matched with "in" on a single number per dimension. For type 6 dimStr stays "",
        // so the result depends on what parseDimStr returns for an empty string.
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

        QueryCommand queryCommand = getQueryCommand(outline, extendsModel, qf, orderBy, orderType, dimNumMap, dimQcpMap);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);
    }

    private QueryCommand getQueryCommand(IOutline outline, ExtendsModel extendsModel, QFilter qf, String orderBy, String orderType, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // Every dimension named in the filter must exist on the extend model. The first missing
        // one is reported by name.
        String dim = ExtendService.checkDim(extendsModel, dimNumMap.keySet());
        if (StringUtils.isNotEmpty(dim)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s 拓展数据模型不包含%2$s维度字段。", "ScriptBuiltinExtHelper_4", "fi-bcm-business"), extendsModel.getNumber(), dim));
        }
        // Fills in the remaining query parameters for the dimensions, with "ATTotal" passed as the
        // audit-trail value, before the command is built from the same maps.
        getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        QueryCommand queryCommand = ExtendService.getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, qf);
        if (StringUtils.isNotEmpty(orderBy)) {
            List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
            // The sort field must be a model field whose mapped column contains "numext", meaning
            // a numeric-type field. Text fields cannot be used for ordering. The name is compared
            // after trimming, but the untrimmed orderBy is what goes into SortInfo.
            Optional<ExtFieldEntry> first = extFieldEntry.stream().filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(orderBy.trim())
                    && fieldEntry.getExtField().getMapped().contains("numext")).findFirst();
            if (!first.isPresent()) {
                throw new BizRuleException(ResManager.loadKDString("getXDMSet只能指定数据类型是默认、货币、数值或比例作为排序字段。", "ScriptBuiltinExtHelper_41", "fi-bcm-business"));
            }

            EDSortInfo esi = new EDSortInfo();
            SortInfo sortInfo = new SortInfo(orderBy, orderType.equals("A") ? SortInfo.SortType.ASC : SortInfo.SortType.DESC);
            esi.setSortInfos(Collections.singletonList(sortInfo));
            queryCommand.setSortInfo(esi);
            queryCommand.setSortInfo(esi);
        }
        return queryCommand;
    }

    /**
     * Builds, once per extend model number, the list of result columns that are also in
     * dimNumbers, excluding the entity dimension. Later result sets for an already-seen model
     * reuse the first one's columns.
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
     * Turns each result row into a target expression "dim@member,...=sumValue" and builds a sync
     * log per row. dimNumMapList must be index-aligned with extendResultSetList. If any query is
     * summed, no expressions or logs are produced, because summed rows cannot be traced back to
     * source records.
     */
    private List<DynamicObject> addExpressions(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers, Map<String, List<String>> extendModelDimMap, List<Map<String, String>> dimNumMapList, List<String> expressions, IOutline outline, Map<String, Object> args, List<String> deleteDimStrList) {
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();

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
            List<Long> ids = new ArrayList<>(10);
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                ids.addAll(((ExtendRow) row).getPkIds());
            }
            // The COMMON group type stores records in bcm_extenddata, and other types in
            // bcm_extenddata_bus. addSynLog makes the same split between the "data" and "databus"
            // fields.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet.getExtendsModel().getExtendsGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            String dimFields = "process,scenario,year,period,entity,currency,audittrail";
            DynamicObjectCollection dyns = QueryServiceHelper.query(extendEntity, "id,org," + dimFields, new QFilter("id", "in", ids).toArray());
            for (DynamicObject dyn : dyns) {
                entityMap.put(dyn.getLong("id"), dyn);
            }
            // A row is skipped when any of its source ids was not found by the query above. This
            // guarantees that addSynLog finds an entity record for every pkId.
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                List<Long> pkIds = ((ExtendRow) row).getPkIds();
                List<Long> filterPkIds = pkIds.stream().filter(m -> entityMap.containsKey(m)).collect(Collectors.toList());
                if (filterPkIds.size() != pkIds.size()) {
                    continue;
                }
                Map<String, String> templateMap = new HashMap<>(dimNumMap);
                StringBuilder sb = new StringBuilder();
                List<Object> values = row.getValues();
                // The row's own column values fill only the dimensions not fixed by the target
                // map, and empty values are left out.
                for (String dim : extendModelDimMap.get(extendModelNum)) {
                    if (!templateMap.containsKey(dim)) {
                        int colIndex = row.getMetaData().getColIndex(dim);
                        String colValue = (String) values.get(colIndex);
                        if (StringUtils.isNotEmpty(colValue)) {
                            templateMap.put(dim, colValue);
                        }
                    }
                }

                // The completeness check runs only on the first emitted row of each result set, as
                // count resets per set. The 6 subtracted matches the dimensions assumed to come
                // from elsewhere, and any missing dimension must then be supplied by the computing
                // scope.
                if (dimNumbers.size() - 6 != templateMap.size() && 0 == count) {
                    Set<String> targetNames = templateMap.keySet();
                    dimNumbers.forEach(dimNumber -> {
                        if (!scopeItems.containsKey(dimNumber) && !targetNames.contains(dimNumber)) {
                            throw new BizRuleException(ResManager.loadKDString("目标维度组合缺失维度。", "ScriptBuiltinExtHelper_11", "fi-bcm-business"));
                        }
                    });
                }
                int i = 0;
                // Joins entries as "key@value" with commas and no trailing comma. For example,
                // {Account=A1, Entity=E1} gives "Account@A1,Entity@E1" in HashMap iteration order.
                for (Map.Entry<String, String> entry : templateMap.entrySet()) {
                    sb.append(entry.getKey()).append("@").append(entry.getValue());
                    if (i < templateMap.size() - 1) {
                        sb.append(",");
                    }
                    i++;
                }

                // Every row needs a configured total field. Its value is appended only when the
                // column exists in the result (index > -1); otherwise the expression has no
                // "=value" part.
                if (StringUtils.isEmpty(extendResultSet.getColSumSetNumber())) {
                    throw new BizRuleException(ResManager.loadKDString("缺少合计字段。", "ScriptBuiltinExtHelper_12", "fi-bcm-business"));
                }
                int colIndex = row.getMetaData().getColIndex(extendResultSet.getColSumSetNumber());
                if (colIndex > -1) {
                    sb.append("=").append(values.get(colIndex));
                }
                expressions.add(sb.toString());
                count++;
                addSynLog(templateMap, extendResultSet, (ExtendRow) row, ruleId, scopeItems, deleteDimStrList, logs, entityMap);
            }
        });
        return logs;
    }

    /**
     * Builds one unsaved bcm_extendsynlog object with one entry per source pkId. It records the
     * resolved member ids of the seven system dimensions, the money and the sequence. The object
     * is added to logs and its dimension string to deleteDimStrList. Nothing is added if the total
     * field is not among the model's fields.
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
        String targetDimsStr = getTotalDimStr(targetDimMap, modelId, scopeItems);
        Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(extendResultSet.getColSumSetNumber())).findFirst();
        if (!optional.isPresent()) {
            return;
        }

        long extendFieldId = optional.get().getExtField().getId();
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        String dimFields = "process,scenario,year,period,entity,currency,audittrail";
        String[] dims = dimFields.split(",");

        List<Long> pkIds = row.getPkIds();
        List<String> moneys = row.getMoneys();
        int index = 0;
        // pkIds and moneys are read in parallel by index, so row.getMoneys() must have at least as
        // many items as pkIds. Each entity is non-null here because addExpressions skips rows with
        // unknown ids.
        for (Long pkId : pkIds) {
            DynamicObject object = new DynamicObject(entryEntity.getDynamicObjectType());
            IDNumberTreeNode mem;
            DynamicObject entity = entityMap.get(pkId);

            for (String dim : dims) {
                if ("process".equals(dim)) {
                    mem = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Process.getNumber(), entity.getString(dim));
                    // For parent-journal processes, or processes under "EJE", the stored org
                    // number keeps only the part before the first "_" before the member lookup.
                    // Other processes use the org number unchanged.
                    if (ScriptBuiltinHelper.PARENT_JOURNAL_BPS.contains(mem.getNumber()) || (mem.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(mem.getParent().getNumber()))) {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org").split("_")[0]).getId());
                    } else {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org")).getId());
                    }
                } else {
                    mem = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.getNumberByLowercaseNumber(dim), entity.getString(dim));
                }

                object.set(dim, mem.getId());
            }

            object.set("money", moneys.get(index));
            object.set("seq", index);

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
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("extendmember", extendFieldId);
        deleteDimStrList.add(targetDimsStr);
        logs.add(dynamicObject);
    }

    private static final int scale = 15;
    private static final String OPERATORSTR = "[+\\-*/=]";
    private static final Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");
    private static final Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");
    private static final Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");
    private static final Set<String> compareConditions = Sets.newHashSet("<=", "<", ">", ">=");
    /**
     * Upper bound on the size of an "in" list.
     */
    private static final int ALLOW_IN_MAX_AMOUNT = 500000;
    private static final Set<String> MODEL_DEFAULT_DIMS = new HashSet<>(Arrays.asList(SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Process.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber()));

}
