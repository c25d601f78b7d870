/*
 * Writes rows of extended data for a model and deletes them, with each write or delete running in
 * a new transaction of its own. saveData and overwrite both go through prepareSaveData, which
 * turns the value rows of an EDSaveComInfo into new DynamicObjects. It also loads the records
 * named by the update map, rewrites them, converts currency fields and, for inner-trade business
 * rules, hands the rows to IntrBizRuleHelper. The target entity is chosen from the group type:
 * bcm_extenddata for the common group, bcm_extenddata_bus otherwise. Deletes filter either by the
 * fixed dimensions of the save info or by explicit primary keys.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.innertrade.report.IntrBizRuleHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang3.StringUtils;

public class ExtDataSaveService {

    /**
     * Shared by the save, delete and overwrite error paths, which log the cause before raising
     * EDSaveException.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtDataSaveService.class);
    public static final List<String> processByAdj = Lists.newArrayList("ADJ", "CADJ", "CCADJ", "EJE");

    /**
     * One global id is generated per value row, and ids[i] becomes the primary key of row i. The
     * whole id array is returned to the caller.
     */
    public long[] saveData(EDSaveComInfo saveComInfo) {
        String extendEntity = getExtendEntity(saveComInfo);
        List<Object[]> saveComInfoValues = saveComInfo.getValue();
        long[] ids = GlobalIdUtil.genGlobalLongIds(saveComInfoValues.size());
        List<DynamicObject> extendDatas = prepareSaveData(saveComInfo, extendEntity, ids);
        save(extendEntity, extendDatas.toArray(new DynamicObject[0]));
        return ids;
    }

    /**
     * 根据合并控制复制扩展数据并保存
     */
    private void copyMergeOrgCSTE2IRPT(EDSaveComInfo saveComInfo, List<DynamicObject> extendDatas, String extendEntity) {
        // The clone-and-save below runs only when all seven fixed dimensions are present. Missing
        // any one of them falls through to the empty else branch and saves nothing.
        Map<String, String> fixDimMems = saveComInfo.getfixedDimension();// 固定成员
        // 固定成员齐全时才处理
        if (fixDimMems.containsKey(DimTypesEnum.ENTITY.getNumber())
                && fixDimMems.containsKey(DimTypesEnum.SCENARIO.getNumber())
                && fixDimMems.containsKey(DimTypesEnum.YEAR.getNumber())
                && fixDimMems.containsKey(DimTypesEnum.PERIOD.getNumber())
                && fixDimMems.containsKey(DimTypesEnum.CURRENCY.getNumber())
                && fixDimMems.containsKey(DimTypesEnum.PROCESS.getNumber())
                && fixDimMems.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            IDNumberTreeNode orgNode = MemberReader.findMemberByNumber(saveComInfo.getModelNum(),
                    DimTypesEnum.ENTITY.getNumber(),
                    fixDimMems.get(DimTypesEnum.ENTITY.getNumber()));
            IDNumberTreeNode sceneNode = MemberReader.findMemberByNumber(saveComInfo.getModelNum(),
                    DimTypesEnum.SCENARIO.getNumber(),
                    fixDimMems.get(DimTypesEnum.SCENARIO.getNumber()));
            IDNumberTreeNode yearNode = MemberReader.findMemberByNumber(saveComInfo.getModelNum(),
                    DimTypesEnum.YEAR.getNumber(), fixDimMems.get(DimTypesEnum.YEAR.getNumber()));
            IDNumberTreeNode periodNode = MemberReader.findMemberByNumber(saveComInfo.getModelNum(),
                    DimTypesEnum.PERIOD.getNumber(),
                    fixDimMems.get(DimTypesEnum.PERIOD.getNumber()));
            // 成员未找到
            if (IDNumberTreeNode.NotFoundTreeNode == orgNode || IDNumberTreeNode.NotFoundTreeNode == sceneNode
                    || IDNumberTreeNode.NotFoundTreeNode == yearNode || IDNumberTreeNode.NotFoundTreeNode == periodNode) {
                // If any of the entity, scenario, year or period numbers cannot be resolved in the
                // model, the method returns with no copy.
                return;
            }
            // 查询模型下合并控制
            Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(saveComInfo.getModelId(), sceneNode.getId(),
                    yearNode.getId(), periodNode.getId());
            // The org's merge data source is looked up from the map for this scenario, year and
            // period. An org with no entry gives null, which fails the CSTE check below.
            String mdSource = mdsMap.get(orgNode.getId());
            // 叶子节点不复制
            if (!orgNode.isLeaf() && MergeDataSourceEnum.CSTE.getIndex().equals(mdSource)
                    && fixDimMems.get(DimTypesEnum.CURRENCY.getNumber()).equals(orgNode.getCurrency())
                    && "CSTE".equals(fixDimMems.get(DimTypesEnum.PROCESS.getNumber()))
                    && "EntityInput".equals(fixDimMems.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
                // Each row is cloned through OrmUtils.clone and the clones are saved as a separate
                // batch, leaving the original list untouched. This happens only for a non-leaf org
                // with a CSTE merge source, the org's own currency, process CSTE and audit trail
                // EntityInput.
                List<DynamicObject> copyDys = new ArrayList<>(extendDatas.size());
                for (DynamicObject extendData : extendDatas) {
                    DynamicObject newData = (DynamicObject) OrmUtils.clone(extendData, true, true);
                    copyDys.add(newData);
                }
                save(extendEntity, copyDys.toArray(new DynamicObject[0]));
            }

        } else {
            return;
        }
    }

    private List<DynamicObject> prepareSaveData(EDSaveComInfo saveComInfo, String extendEntity, long[] ids) {
        Map<Long, Object[]> updateValues = saveComInfo.getUpdateValues();
        List<DynamicObject> extendDatas = new ArrayList<>(saveComInfo.getValue().size());
        String ownedOrg = getOwnedOrg(saveComInfo);
        long userID = RequestContext.getOrCreate().getCurrUserId();
        Date currentTime = TimeServiceHelper.now();   // 修改时间
        // One new object is built per value row, with row i taking ids[i]. Its sid is the source
        // string joined to the id, e.g. srcStr "R1" and id 42 give "R1_42".
        for (int i = 0; i < saveComInfo.getValue().size(); i++) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(extendEntity);
            data.set("id", ids[i]);
            data.set("sid", saveComInfo.getSrcStr() + "_" + ids[i]);
            data.set("modelnumber", saveComInfo.getShowNumber());
            data.set("extendsgroup", saveComInfo.getExtGroup());
            data.set("datamodel", saveComInfo.getDatamodel());
            data.set("org", ownedOrg);
            data.set("modifierid", userID);
            data.set("modifydate", currentTime);
            fillDimsData(data, saveComInfo, i);
            // Fixed dimensions are applied after the row's own dimension columns, so a fixed
            // dimension whose field is also mapped among the dims overwrites the row value.
            fillFixedDimensionData(data, saveComInfo);
            boolean isfillColsSuccess = fillColsData(data, saveComInfo, i);
            // A row whose columns are all null or empty is dropped, so the returned list can be
            // shorter than the value list.
            if (isfillColsSuccess) {// 有一个维度有值就插入
                extendDatas.add(data);
            }
        }
        // Rows named in the update map are loaded by id and edited in place rather than created.
        // Ids that no longer exist are skipped by the null check below.
        DynamicObject[] dys = BusinessDataServiceHelper.load(updateValues.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(extendEntity));
        if (dys != null && dys.length > 0) {
            Map<Long, DynamicObject> id2Dys = Arrays.stream(dys).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            for (Map.Entry<Long, Object[]> rowEntry : updateValues.entrySet()) {
                DynamicObject data = id2Dys.get(rowEntry.getKey());
                if (data == null) {
                    continue;
                }
                // Update rows get the same header fields as new rows, but fillFixedDimensionData
                // is not called for them, so their fixed-dimension fields keep their stored
                // values.
                data.set("modelnumber", saveComInfo.getShowNumber());
                data.set("extendsgroup", saveComInfo.getExtGroup());
                data.set("datamodel", saveComInfo.getDatamodel());
                data.set("org", ownedOrg);
                // For inner-trade business rules the existing sid is prefixed only if it does not
                // already contain the source string. For example, with srcStr "R1", sid "123"
                // becomes "R1_123" and stays unchanged on a later save. Other cases rebuild the
                // sid from the record id.
                if (saveComInfo.isBizRule2InTrade() && data.get("sid") != null) {
                    if(!data.getString("sid").contains(saveComInfo.getSrcStr())){
                        data.set("sid", saveComInfo.getSrcStr() + "_" + data.get("sid"));
                    }
                } else {
                    data.set("sid", saveComInfo.getSrcStr() + "_" + rowEntry.getKey());
                }
                data.set("modifierid", userID);
                data.set("modifydate", currentTime);

                fillDimsData(data, saveComInfo, rowEntry.getValue());
                boolean isfillColsSuccess = fillColsData(data, saveComInfo, rowEntry.getValue());
                if (isfillColsSuccess) {
                    extendDatas.add(data);// 有一个维度有值就插入
                }
            }
        }
        // Currency conversion covers the whole list: the new rows built above and the update rows.
        handleCurrency(saveComInfo, extendDatas.toArray(new DynamicObject[0]));
        // For inner-trade business rules, the currency-converted list is replaced by whatever
        // IntrBizRuleHelper returns, and that result is what the caller saves.
        if (saveComInfo.isBizRule2InTrade()) {
            extendDatas = IntrBizRuleHelper.processIntrData(extendDatas, saveComInfo.getModelId(),
                    saveComInfo.getfixedDimension(), saveComInfo.getDatamodel(), saveComInfo.getPaperTemplateId());
        }

        return extendDatas;

    }

    public int deleteDataBySaveInfo(EDSaveComInfo saveComInfo) {
        String extendEntity = getExtendEntity(saveComInfo);
        // The process is read before it is swapped, because the owned org depends on the raw
        // process value.
        String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
        String ownedOrg = getOwnedOrg(saveComInfo);
        QFilter qFilter = new QFilter("modelnumber", "=", saveComInfo.getShowNumber()).and("datamodel", "=", saveComInfo.getDatamodel()).and("org", "=", ownedOrg);
        // Replaces the Process entry in the caller's fixed-dimension map with the switched
        // process. The filter below and any later use of this save info therefore see the switched
        // value.
        saveComInfo.getfixedDimension().put(DimTypesEnum.PROCESS.getNumber(), ExtDataQueryService.getSwitchProcess(process));
        saveComInfo.getfixedDimension().forEach((number, value) -> {
            // The entity is left out of this loop because it is already matched through the org
            // condition, which may hold a parent-prefixed number.
            if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
                return;
            }
            qFilter.and(SysDimensionEnum.getEnumByNumber(number).getSign(), "=", value);
        });
        return delete(extendEntity, new QFilter[]{qFilter});
    }

    public int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveComInfo) {
        String extendEntity = getExtendEntity(saveComInfo);
        // Deletes by primary key only; the save info is used just to pick the entity.
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return delete(extendEntity, new QFilter[]{qFilter});
    }

    private String getExtendEntity(EDSaveComInfo saveComInfo) {
        return ExtendDimGroupType.COMMON.getIndex().equals(saveComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
    }

    /**
     * 扩展数据归属组织:
     * <p>
     * 流程为关联流程且组织未拼接父节点时: 取父节点 + 组织 拼接; 例: 组织=A, 取A的父节点P, 则存储组织=P_A
     */
    public static String getOwnedOrg(EDSaveComInfo saveComInfo) {
        String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
        String org = saveComInfo.getfixedDimension().get(DimTypesEnum.ENTITY.getNumber());
        // An entity value of exactly "Entity" is rejected with EDSaveException before any row is
        // built or deleted.
        if ("Entity".equals(org)) {
            throw new EDSaveException("org is can not be Entity!");
        }
        if (saveComInfo.isBizRule2InTrade()) {
            return org;
        }
        // An org that already contains "_" is treated as already joined and returned as it is.
        // Otherwise a parent given on the save info is used in preference to a lookup in the
        // model's tree.
        if (OrgRelaProcessMembPool.isRelaProcess(process) && !org.contains("_")) {
            if (saveComInfo.getParentOrg() != null) {
                String parentOrg = saveComInfo.getParentOrg();
                return parentOrg + "_" + org;
            }
            String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(saveComInfo.getModelNum(), org);
            return parentOrgBaseNumber + "_" + org;
        }
        return org;
    }

    private void fillFixedDimensionData(DynamicObject data, EDSaveComInfo saveComInfo) {
        saveComInfo.getfixedDimension().forEach((number, value) -> {
            String sign = SysDimensionEnum.getEnumByNumber(number).getSign();
            // The Process dimension is stored in its switched form, the same form
            // deleteDataBySaveInfo filters on. When isKeepEntity is set, the entity is left as it
            // stands on the object.
            if (SysDimensionEnum.Process == SysDimensionEnum.getEnumByNumber(number)) {
                data.set(sign, ExtDataQueryService.getSwitchProcess(value));
            } else if (DimTypesEnum.ENTITY.getNumber().equals(number) && saveComInfo.isKeepEntity()) {
                return;
            } else {
                data.set(sign, value);
            }
        });
    }

    private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
        Object[] values = saveComInfo.getValue().get(valueIndex);
        fillDimsData(data, saveComInfo, values);
    }

    /**
     * Dimension values sit in each row after the column values. For example, with 3 cols and 2
     * dims a row of 5 values holds its dims at indexes 3 and 4, filled in the map's iteration
     * order.
     */
    private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
        if (saveComInfo.getDims() == null || saveComInfo.getDims().length == 0) {
            return;
        }
        Map<String, String> fieldMapped = saveComInfo.getFieldMappedForDims(saveComInfo.getDims());
        int i = saveComInfo.getCols().length;
        // A row no longer than the column count carries no dimension values, so nothing is set.
        if (i >= values.length) {
            return;
        }
        for (Map.Entry<String, String> entity : fieldMapped.entrySet()) {
            data.set(entity.getValue(), values[i++]);
        }
    }

    private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
        Object[] values = saveComInfo.getValue().get(valueIndex);
        return fillColsData(data, saveComInfo, values);
    }

    /**
     * Returns true only if at least one mapped column receives a value that is non-null and
     * non-empty as a string. For example, ["", null, 12.5] gives true, while ["", null] gives
     * false.
     */
    private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
        boolean fillSuccess = Boolean.FALSE;
        if (saveComInfo.getCols() == null || saveComInfo.getCols().length == 0) {
            return fillSuccess;
        }
        Map<String, String> fieldMapped = saveComInfo.getFieldMappedForCols(saveComInfo.getCols());
        int i = 0;
        for (Map.Entry<String, String> entity : fieldMapped.entrySet()) {
            // Values are taken positionally from index 0, one per mapped column field, so each row
            // must hold at least as many values as there are mapped columns.
            Object value = values[i++];
            // Integer values aimed at dateext fields are cleared to null, so they neither get
            // stored nor count as filled.
            if (entity.getValue().contains("dateext") && value instanceof Integer) {
                value = null;// 数字类型是0无效果
            }
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                fillSuccess = Boolean.TRUE;
            }
            data.set(entity.getValue(), value);
        }
        return fillSuccess;
    }

    private void save(String extendEntity, DynamicObject[] extendDatas) {
        // The write runs in a new transaction. On failure it is marked for rollback, and the
        // kernel message of the cause is carried in the thrown EDSaveException.
        try (TXHandle th = TX.requiresNew()) {
            try {
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), extendDatas);
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data Save Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", String.join("\n", ThrowableHelper.generatekernelMessage(e, 2))));
            }
        }
    }

    /**
     * 用于处理存的时候币别转换
     *
     */
    public static void handleCurrency(EDSaveComInfo saveComInfo, DynamicObject[] extendDatas) {
        // A null or empty array returns at once without querying the extended members.
        if (null == extendDatas || extendDatas.length == 0) {
            return;
        }

        Map<String, DynamicObject> dataAndTypes = ExtDimensionHelper
                .getExtMemberByNumbers(saveComInfo.getModelId(), saveComInfo.getExtGroup(), Arrays.asList(saveComInfo.getCols()));
        // Only columns whose extended member has the currency or default data type are converted.
        // Their numbers are then mapped to entity field names for ConvertUtil.
        Set<String> cols = dataAndTypes.values().stream().filter(s -> DataTypeEnum.CURRENCY.getOIndex().equals(s.getString("datatype")) || DataTypeEnum.DEFAULT.getOIndex().equals(s.getString("datatype")))
                .map(v -> v.getString("number")).collect(Collectors.toSet());

        Map<String, String> mappedCols = saveComInfo.getFieldMappedForCols(cols.toArray(new String[0]));
        String modelNum = saveComInfo.getModelNum();
        // 处理金额维度币别转换
        ConvertUtil.handleCurrency(modelNum, extendDatas, Sets.newHashSet(mappedCols.values()));
    }

    /**
     * 用于批量删除所选数据
     */
    private int delete(String extendEntity, QFilter[] qFilters) {
        // Returns the count reported by BusinessDataWriter.delete. A failure rolls back the new
        // transaction and is rethrown with a fixed message only.
        try (TXHandle th = TX.requiresNew()) {
            try {
                return BusinessDataWriter.delete(extendEntity, qFilters);
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data Delete Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", message));
            }
        }
    }

    /**
     * 更新=删+插
     */
    @SuppressWarnings({"unlikely-arg-type", "rawtypes", "unchecked"})
    public void overwrite(IOutline outline, Pair<List<Long>,SaveCommand> delParms, final SaveCommand saveCommand) {
        // SaveCommand is passed where EDSaveComInfo is expected, so its save info supplies the
        // entity choice, values and update map.
        String extendEntity = getExtendEntity(saveCommand);
        QFilter qFilter = new QFilter("id", "in", delParms.p1);
        Map<Long, Object[]> updateValues = saveCommand.getUpdateValues();
        // Update entries whose id is also being deleted are appended to the value list, so after
        // the delete they are re-inserted as new rows under fresh ids.
        for (Map.Entry<Long, Object[]> entry : updateValues.entrySet()) {
            if (delParms.p1.contains(entry.getKey())) {
                saveCommand.getValue().add(entry.getValue());
            }
        }
        // Ids are generated after the append so that the count covers both the original value rows
        // and the re-inserted updates.
        long[] ids = GlobalIdUtil.genGlobalLongIds(saveCommand.getValue().size());
        List<DynamicObject> extendDatas = prepareSaveData(saveCommand, extendEntity, ids);
        // Preparation runs before the transaction opens. The delete and the save then share one
        // new transaction, so a failure in either rolls back both.
        try (TXHandle th = TX.requiresNew()) {
            try {
                BusinessDataWriter.delete(extendEntity, qFilter.toArray());
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), extendDatas.toArray());
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data delAndSave Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", message));
            }
        }
    }
}
