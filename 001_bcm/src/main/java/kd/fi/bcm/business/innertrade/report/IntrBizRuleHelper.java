/*
 * Validates a batch of extended-dimension data rows for an intercompany template and reduces it to
 * one row per unique key before saving. processIntrData resolves the model, entity, scenario,
 * year, period, currency, extended model and template, and returns an empty list with an error log
 * as soon as one is not found. It then drops rows that fail checkIntrData, merges rows that share
 * a key built by getUniqueKey from the template's unique fields, and compares the survivors with
 * stored rows. selectData keeps the later row and adds the displaced row's nonzero id to a shared
 * deleteIds set, which is deleted when stored rows are found; the survivors are returned for the
 * caller to save.
 */
package kd.fi.bcm.business.innertrade.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class IntrBizRuleHelper {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,IntrBizRuleHelper.class);

    /**
     * Separator between unique-field values in getUniqueKey, so values 1 and "X" give the key
     * "1_X".
     */
    private static final String SPLIT_SYMBOL = "_";

    /**
     * 用例测试
     */
    public static void test(){
        String showNum = "scytest";
        String dataModelNum = "LR001";
        String entityNum = "GA";
        String sceneNum = "MRpt";
        String yearNum = "FY2021";
        String periodNum = "M_M01";
        String currencyNum = "CNY";
        // Selects stored business rows for one model, data model, entity, scenario, year, period,
        // currency and extended group, limited to process ADJ and audit trail EntityInput.
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber", "=", showNum);
        qb.add("datamodel", "=", dataModelNum);
        qb.add("org", "=", entityNum);
        qb.add("scenario", "=", sceneNum);
        qb.add("year", "=", yearNum);
        qb.add("period", "=", periodNum);
        qb.add("currency", "=", currencyNum);
        qb.add("extendsgroup", "=", IntrReportHelper.getGroupNumByModelNum(MemberReader.findModelIdByShowNum(showNum).longValue(), dataModelNum));
        qb.add("process", "=", "ADJ");
        qb.add("audittrail", "=", "EntityInput");
        Map<Object, DynamicObject> dbDataMap = BusinessDataServiceHelper.loadFromCache("bcm_extenddata_bus", qb.toArray());
        Collection<DynamicObject> dbDatas = dbDataMap.values();
        // Copies the first loaded row, clears its id and changes numext4, so the batch holds a
        // stored row plus a new row with the same dimension values.
        DynamicObject clonedData = (DynamicObject) OrmUtils.clone((IDataEntityBase) dbDatas.stream().findFirst().get(), false, true);
        clonedData.set("id", null);
        clonedData.set("numext4", 1.5);
        dbDatas.add(clonedData);
        Map<String, String> dimValueMap = MapInitHelper.ofMap(PresetConstant.ENTITY_DIM, entityNum, PresetConstant.SCENE_DIM, sceneNum,
                PresetConstant.FY_DIM, yearNum, PresetConstant.PERIOD_DIM, periodNum, PresetConstant.CURRENCY_DIM, currencyNum);
        // Runs the rule with fixed model and template ids and saves whatever survives validation
        // and merging.
        final List<DynamicObject> doc = processIntrData((List) dbDatas, 1630325573656009823l, dimValueMap, "LR001", 1630325573656009806l);
        SaveServiceHelper.save(doc.toArray(new DynamicObject[]{}));
    }

    /**
     * 内部交易执行规则：校验数据，按唯一键归集，删除唯一键冲突的已存在数据
     * @param datas 待处理数据
     * @param modelId 体系
     * @param dimValueMap 维度value
     * @param extModelNum 拓展模型nunber
     * @param templateId 模板id
     * @return 处理后的数据
     */
    public static List<DynamicObject> processIntrData(final List<DynamicObject> datas, Long modelId,
                                                       Map<String, String> dimValueMap, String extModelNum, Long templateId){
        List<DynamicObject> emptyList = new ArrayList<>(1);
        // An empty or null batch gives an empty result with no lookups.
        if(CollectionUtil.isEmpty(datas)) return emptyList;
        // The model number is used for member lookups, and the model show number is used for the
        // stored-data query further down.
        String modelNum = MemberReader.findModelNumberById(modelId);
        String modelShowNum = MemberReader.findModelSNumberById(modelId);
        if(StringUtils.isBlank(modelNum)){
            logger.error(String.format(ResManager.loadKDString("查询不到体系信息，体系id=%s", "IntrBizRuleHelper_1", "fi-bcm-business", new Object[0]), modelId));
            return emptyList;
        }
        // Each dimension lookup is compared by identity with the NotFoundTreeNode sentinel rather
        // than with null.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNum, dimValueMap.get(PresetConstant.ENTITY_DIM));
        if(IDNumberTreeNode.NotFoundTreeNode == orgNode){
            logger.error(String.format(ResManager.loadKDString("查询不到组织信息，组织number=%s", "IntrBizRuleHelper_2", "fi-bcm-business", new Object[0]), dimValueMap.get(PresetConstant.ENTITY_DIM)));
            return emptyList;
        }
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNum, dimValueMap.get(PresetConstant.SCENE_DIM));
        if(IDNumberTreeNode.NotFoundTreeNode == sceneNode){
            logger.error(String.format(ResManager.loadKDString("查询不到情景信息，情景number=%s", "IntrBizRuleHelper_3", "fi-bcm-business", new Object[0]), dimValueMap.get(PresetConstant.SCENE_DIM)));
            return emptyList;
        }
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, dimValueMap.get(PresetConstant.FY_DIM));
        if(IDNumberTreeNode.NotFoundTreeNode == yearNode){
            logger.error(String.format(ResManager.loadKDString("查询不到财年信息，财年number=%s", "IntrBizRuleHelper_4", "fi-bcm-business", new Object[0]), dimValueMap.get(PresetConstant.FY_DIM)));
            return emptyList;
        }
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNum, dimValueMap.get(PresetConstant.PERIOD_DIM));
        if(IDNumberTreeNode.NotFoundTreeNode == periodNode){
            logger.error(String.format(ResManager.loadKDString("查询不到期间信息，期间number=%s", "IntrBizRuleHelper_5", "fi-bcm-business", new Object[0]), dimValueMap.get(PresetConstant.PERIOD_DIM)));
            return emptyList;
        }
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, dimValueMap.get(PresetConstant.CURRENCY_DIM));
        if(IDNumberTreeNode.NotFoundTreeNode == currencyNode){
            logger.error(String.format(ResManager.loadKDString("查询不到币种信息，币种number=%s", "IntrBizRuleHelper_6", "fi-bcm-business", new Object[0]), dimValueMap.get(PresetConstant.CURRENCY_DIM)));
            return emptyList;
        }
        // queryOne returns null when no extended model has this number, which ends processing.
        DynamicObject extModelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number",
                new QFilter[]{new QFilter("number", "=", extModelNum)});
        if(extModelDyn == null){
            logger.error(String.format(ResManager.loadKDString("查询不到拓展维模型信息，拓展维模型number=%s", "IntrBizRuleHelper_7", "fi-bcm-business", new Object[0]), extModelNum));
            return emptyList;
        }
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(modelId, templateId);
        if(template == null){
            logger.error(String.format(ResManager.loadKDString("查询不到模板信息，模板id=%s", "IntrBizRuleHelper_8", "fi-bcm-business", new Object[0]), templateId));
            return emptyList;
        }
        //获取买卖方记录集
        Map<String, IDNumberTreeNode> effectNodes = IntrReportHelper.getSellerBuyerEntity(modelId,
                Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber()),
                SimpleItem.newOne(sceneNode.getId(), sceneNode.getNumber()),
                SimpleItem.newOne(yearNode.getId(), yearNode.getNumber()),
                SimpleItem.newOne(periodNode.getId(), periodNode.getNumber()), null);
        //获取维度限制
        Map<String, IntrTplDimScope> dimScopeMap = IntrTemplateHelper.getDimScope(templateId);
        //获取重复发生字段
        List<IntrField> fields = QueryIntrDataHelper.queryMergeFieldsForMerge(templateId);
        // Collectors.toMap throws IllegalStateException if two template fields share a number.
        Map<String, IntrField> fieldMap = fields.stream().collect(Collectors.toMap(IntrField::getNumber, e->e));
        // The unique fields are turned into their bound field names, because getUniqueKey reads
        // these names as properties of each row.
        List<String> uniqueFileds = IntrReportHelper.getUniqueFields(fields, template.getString("usage")).stream()
                .map(IntrField::getBoundField).collect(Collectors.toList());
        //获取必填字段
        List<IntrField> reqFileds = fields.stream().filter(IntrField::isRequired).collect(Collectors.toList());
        // Removes invalid rows from the caller's list in place; a non-blank message from
        // checkIntrData marks a row invalid and is logged with the row's unique key.
        datas.removeIf(e->{
            String msg = IntrReportHelper.checkIntrData(modelNum, effectNodes, orgNode.getLongNumber(), fieldMap, reqFileds, e, dimScopeMap);
            if(!StringUtils.isBlank(msg)){
                logger.error(String.format(ResManager.loadKDString("当前数据不符合规范，唯一key：%1$s，错误信息：%2$s", "IntrBizRuleHelper_9", "fi-bcm-business", new Object[0]), getUniqueKey(e, uniqueFileds), msg));
                return true;
            }
            return false;
        });
        // If every row failed validation there is nothing to merge or save.
        if(CollectionUtil.isEmpty(datas)) return emptyList;
        //数据合并
        Set<Long> deleteIds = new HashSet<>(16);
        // For rows with equal keys the merge function keeps the later row: in the order A(id 0),
        // B(id 7) B is kept and nothing is queued, while in the order B, A row A is kept and id 7
        // is queued for deletion.
        Map<String, DynamicObject> sourceDataMap = datas.stream().collect(Collectors.toMap(k -> {
            return getUniqueKey(k, uniqueFileds);
        }, v->v, (e1, e2)->selectData(e1, e2, deleteIds)));
        //获取已存在数据 更新模式
        final DynamicObjectCollection dbDatas = QueryIntrDataHelper.queryMergeData(modelShowNum, extModelNum, orgNode.getNumber(), sceneNode.getNumber(),
                yearNode.getNumber(), periodNode.getNumber(), currencyNode.getNumber(),
                sourceDataMap.values().stream().map(e->e.getLong("id")).filter(e->e != 0).collect(Collectors.toSet()));
        // With no stored rows the survivors are returned directly and no delete or clearSpread
        // call is made.
        if(CollectionUtil.isEmpty(dbDatas)){
            return new ArrayList<>(sourceDataMap.values());
        }else{
            // A stored row whose key matches a survivor is queued for deletion; the return value
            // of selectData is ignored, so the survivor stays in the map.
            for(DynamicObject dbData : dbDatas){
                DynamicObject newData = sourceDataMap.get(getUniqueKey(dbData, uniqueFileds));
                if(newData != null) selectData(dbData, newData, deleteIds);
            }
            if(!CollectionUtil.isEmpty(deleteIds)){
                logger.error(String.format(ResManager.loadKDString("内部交易执行规则，唯一键冲突，需要删除%s条数据。", "IntrBizRuleHelper_10", "fi-bcm-business", new Object[0]), deleteIds.size()));
                DeleteServiceHelper.delete("bcm_extenddata_bus", new QFilter[]{new QFilter("id", "in", deleteIds)});
            }
            // clearSpread runs with the resolved entity, scenario, year, period and currency ids
            // after rows were deleted or when survivors remain.
            if(!CollectionUtil.isEmpty(deleteIds) || !sourceDataMap.isEmpty()){
                IntrReportHelper.clearSpread(modelId, templateId, orgNode.getId(),
                        sceneNode.getId(), yearNode.getId(), periodNode.getId(), currencyNode.getId());
            }
            return new ArrayList<>(sourceDataMap.values());
        }
    }

    /**
     * 选择数据
     * @param oldData
     * @param newData
     * @return
     */
    private static DynamicObject selectData(DynamicObject oldData, DynamicObject newData, Set<Long> deleteIds) {
        // An id of 0 marks a row that was never stored, so nothing needs deleting for it; newData
        // is returned in every case.
        final long oid = oldData.getLong("id");
        if(oid != 0) deleteIds.add(oid);
        return newData;
    }

    /**
     * 获取唯一key
     * @param sourceData
     * @param uniqueKeys
     * @return
     */
    private static String getUniqueKey(DynamicObject sourceData, List<String> uniqueKeys) {
        // Values are taken in the order of uniqueKeys and joined with SPLIT_SYMBOL; for values
        // BigDecimal 2.500, null and "A" the key is "2.5__A".
        List<String> uniqueValues = new ArrayList<>(16);
        uniqueKeys.forEach(e->{
            Object value = sourceData.get(e);
            String valueStr = null;
            if(value instanceof BigDecimal){
                // stripTrailingZeros makes 1.50 and 1.5 give the same text "1.5", so a numeric
                // field's scale does not split one key into two.
                valueStr = ((BigDecimal) value).stripTrailingZeros().toString();
            }else{
                valueStr = value == null ? "" : value.toString();
            }
            uniqueValues.add(valueStr);
        });
        return String.join(SPLIT_SYMBOL, uniqueValues);
    }


}
