package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;

import org.apache.commons.collections.CollectionUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractBizRuleExtFuncService.class);

    /**
     * The group key is the row's values for the given dimensions, joined in list order with no
     * separator.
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
        // A scope that names an extension model must name the same model as the node. An empty
        // scope number skips this check.
        if (StringUtils.isNotEmpty(xdmScopeInfo.getExtendsmodelNumber()) && !node.getDatamodelNum().equals(xdmScopeInfo.getExtendsmodelNumber())) {
            throw new BizRuleException(ResManager.loadKDString("xRuns函数拓展数据模型与模型字段范围不匹配。", "ScriptBuiltinExtHelper_36", "fi-bcm-computing", new Object[0]));
        }
        if (!BizRuleUtil.canEditExtData(outline, xdmScopeInfo)) {
            return;
        }
        if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
            throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度不能有多个。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
        }
        ExtendsModel extendsModel = new ExtendsModel(node.getDatamodelId());
        checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
        Map<String, String> numToFieldMap = new HashMap<>(16);
        Map<String, String> fieldToNumMap = new HashMap<>(16);
        for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
            String col = extFieldEntry.getExtField().getNumber();
            String mapped = extFieldEntry.getExtField().getMapped();
            numToFieldMap.put(col, mapped);
            fieldToNumMap.put(mapped, col);
        }
        // Reverse lexicographic order puts a field number ahead of any shorter number it starts
        // with, e.g. "amt1" is replaced before "amt". Otherwise "amt1" would be rewritten as the
        // mapping of "amt" followed by "1".
        List<String> fields = numToFieldMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        // This check runs after the field maps are built but before any expression is checked or
        // any data is read.
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business", new Object[0]));
        }
        String message = checkExpression(expressions, numToFieldMap);
        // When the data is locked for the current scope, the call returns without an error and
        // without writing anything.
        boolean isLock = checkDataLocked(outline, extendsModel.getId());
        if (isLock) {
            return;
        }
        if (StringUtils.isEmpty(message)) {
            Map<String, String[]> dimNumMap = new HashMap<>(16);
            Map<String, String> dimQcpMap = new HashMap<>(16);
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            DataSet extendDataSet = getExtendDataSet(extendsModel, outline, qf, dimNumMap, dimQcpMap);
            Throwable e = null;
            try {
                Map<String, String> expMap = new LinkedHashMap<>(10);
                // Expressions are rewritten in place, so the caller's array and the log lines
                // below hold mapped field names, not field numbers.
                for (int i = 0; i < expressions.length; i++) {
                    for (String key : fields) {
                        expressions[i] = expressions[i].replace(key, numToFieldMap.get(key));
                    }
                    // The expression is split at its first "=" only, so the right-hand side may
                    // itself contain "=".
                    int index = expressions[i].indexOf("=");
                    // Removing the key before putting it again means a repeated target keeps only
                    // its last expression and moves to the end of the insertion order. For
                    // "a=1","b=2","a=3" the result is b=2 and then a=3.
                    expMap.remove(expressions[i].substring(0, index).trim());
                    expMap.put(expressions[i].substring(0, index).trim(), expressions[i].substring(index + 1).trim());
                }
                // This return is inside the try, so the finally block still closes the data set.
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
                DataSet resultDataSet = extendDataSet.updateFields(keys, exps);
                Map<Long, Map<String, BigDecimal>> valueMap = new HashMap<>(16);
                resultDataSet.forEachRemaining(row -> {
                    Map<String,BigDecimal> map = new HashMap<>(16);
                    for (String key : keys) {
                        // A value that cannot be read as BigDecimal is logged and stored as zero
                        // rather than failing the run.
                        try {
                            BigDecimal value = row.getBigDecimal(key);
                            map.put(key,value);
                        } catch (Exception e2) {
                            logger.error("xRuns:" + Arrays.toString(expressions) + "  ERROR :" + e2.getMessage());
                            map.put(key,BigDecimal.ZERO);
                        }
                    }
                    // Rows are keyed by id, and each row is written back with one UPDATE per id.
                    if (!map.isEmpty()) {
                        valueMap.put(row.getLong("id"), map);
                    }
                });
                if (valueMap.size() == 0) {
                    return;
                }
                // Every computed enum value is checked before any SQL runs, so a single value
                // outside the range aborts the whole batch and nothing is written.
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
                                // The values are compared as BigDecimal, so scale does not matter;
                                // "1.0" matches the enum value "1".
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
                // The table depends on the model's group type: COMMON models use t_bcm_extenddata
                // and all others use t_bcm_extenddata_bus.
                String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";
                String prefix = "UPDATE t_" + extendEntity + " SET ";
                StringBuilder sql = new StringBuilder(prefix);
                StringJoiner stringJoiner = new StringJoiner(",");
                // Columns are "f" plus the mapped field name. The order of keys fixes the order of
                // the placeholders, and the parameter arrays below follow the same order.
                for (String key : keys) {
                    stringJoiner.add("f" + key + " = ?");
                }
                sql.append(stringJoiner);
                sql.append("where fid = ?");
                List<Object[]> paramsList = new LinkedList<>();
                valueMap.forEach((id,values) -> {
                    Object[] params = new Object[keys.length + 1];
                    for (int i=0;i<keys.length;i++){
                        String key = keys[i];
                        params[i] = values.get(key);
                    }
                    // The id fills the last placeholder, the fid condition.
                    params[keys.length] = id;
                    paramsList.add(params);
                });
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
        // This is reached only when checkExpression returned a non-empty message; every success
        // path returns earlier.
        throw new BizRuleException(message);
    }

    private boolean checkDataLocked(IOutline outline, long extModelId) {
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // Process is read by its number (p2), while the other dimensions are read by id (p1).
        String processNum = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber())).p2;
        Long entityId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber())).p1;
        // For a related process, the lock is checked on the parent of the entity rather than on
        // the entity itself.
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
        // Mapped columns containing "textext" or "dateext" are not numeric, so they cannot be
        // summed.
        if (fieldEntryByNumber.getExtField().getMapped().contains("textext") || fieldEntryByNumber.getExtField().getMapped().contains("dateext")) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s非数据类型，无法获取数据。", "ScriptBuiltinExtHelper_17", "fi-bcm-business", new Object[0]), number));
        }
        return getColSumSetResult(outline, number, xdmScopeInfo, extendsModel, null);
    }

    @Override
    public ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo, ExtendsModel extendsModel, QFilter specialFilter) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        if (specialFilter != null) {
            qf.and(specialFilter);
        }
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // When model parameter CM060 is on, rows whose internal company is in the invalid set for
        // the current scenario, year and period are excluded.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM060")) {
            long scenarioId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1;
            long yearId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1;
            long periodId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1;
            Set<String> invalidNumbers = ICVersionServiceHelper.getInvalidNumbers(new VersionParam(modelId.longValue(), scenarioId, yearId, periodId));
            if (CollectionUtils.isNotEmpty(invalidNumbers)) {
                qf.and(SysDimensionEnum.InternalCompany.getSign(), "not in", invalidNumbers);
            }
        }
        // This flag is set in the thread cache under the model number plus "neeSum" before the
        // data is fetched.
        ThreadCache.put(extendsModel.getNumber() + "neeSum", false);
        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        List<String> dimSets = getDimSetsByXdmId(extendsModel);
        // Rows are grouped by every dimension column of the model plus audit trail and entity, so
        // each group becomes one output row.
        Map<String, List<EDRow>> aftergroupMap = Arrays.stream(extendResultSet.getEdResultSet().getRows()).collect(Collectors.groupingBy(row -> getGroupKeyByDims(row, dimSets)));
        EDResultSetMetaData extendResultSetMeta = extendResultSet.getEdResultSet().getMetaData();
        ExtendRow[] rows = new ExtendRow[aftergroupMap.size()];
        int count=0;
        for (Map.Entry<String, List<EDRow>> entry : aftergroupMap.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            List<Long> pkIds = new ArrayList<>(10);
            List<String> moneys = new ArrayList<>(10);
            for (EDRow extendRow : entry.getValue()) {
                List<Object> values = extendRow.getValues();
                // The summed column must hold a non-null BigDecimal in every row.
                BigDecimal value = (BigDecimal) values.get(extendRow.getMetaData().getColIndex(number));
                sum = sum.add(value);
                pkIds.add(Long.valueOf(extendRow.getPkId()));
                // Each source amount is kept in plain form without trailing zeros, e.g. 12.500
                // becomes "12.5" and 1E+2 becomes "100". Its position matches the entry in pkIds.
                moneys.add(value.stripTrailingZeros().toPlainString());
            }
            ExtendRow newExtendRow = new ExtendRow(extendResultSetMeta);
            newExtendRow.setPkIds(pkIds);
            newExtendRow.setMoneys(moneys);
            fillNewExtendRow(newExtendRow,sum,entry.getValue(),number,dimSets);
            rows[count] = newExtendRow;
            count++;
        }
        // The grouped rows replace the original rows, so the result set holds one row per group.
        extendResultSet.getEdResultSet().setRows(rows);
        extendResultSet.setColSumSetNumber(number);
        return extendResultSet;
    }

    private List<String> getDimSetsByXdmId(ExtendsModel extendsModel){
        List<String> list = new ArrayList<>(10);
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        for (DimFieldEntry fieldEntry : dimFieldEntry) {
            list.add(fieldEntry.getDimension().getNumber());
        }
        // Audit trail and entity are always added after the model's own dimensions.
        list.add(DimTypesEnum.AUDITTRIAL.getNumber());
        list.add(DimTypesEnum.ENTITY.getNumber());
        return list;
    }

    /**
     * The new row takes the layout of the first row in the group. The summed column gets the
     * total, and dimension columns copy the first row's value. Other numbers become zero, dates
     * become null and everything else becomes "". Columns with an empty name are skipped entirely.
     */
    private void fillNewExtendRow(ExtendRow newExtendRow,BigDecimal sum,List<EDRow> extendRowList,String number,List<String> dimSets){
        // An empty group leaves the row without values.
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
}
