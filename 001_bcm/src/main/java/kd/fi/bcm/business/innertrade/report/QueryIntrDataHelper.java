/*
 * Reads inner-trade business rows from the bcm_extenddata_bus entity and builds the field heads
 * (IntrField lists) that describe those rows. The field heads come from a paper template, an ext
 * model or dimension records: common fields first, then ext fields from bcm_structofextend and dim
 * fields from bcm_dimension, each converted by convertExtField or convertDimField.
 * queryIntrDataByParam validates the param, resolves the template's merge-node data model, builds
 * the head, maps EC/DC currency markers to the entity's real currency and wraps the queried rows
 * in an IntrTable. The other public queries reuse the same filter shape: model, data model,
 * scenario, year, period, currency and extends group. All members are static and the class holds
 * no mutable state.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * query inner data of extenddata_bus
 * 
 */
public class QueryIntrDataHelper {

    /**
     * Type codes for queryDataModel: 0 selects the template's seller data model, 1 its purchaser
     * data model, and any other value, including 2, its merge-node data model.
     */
    public static final int sellerType = 0;
    public static final int purchaserType = 1;
    public static final int mergenodeType = 2;

    /**
     * 查询内部交易数据(F7字段会转成name显示)
     */
    public static IntrTable queryIntrDataConvertName(IntrMergeParam param) {
        // Throws KDBizException on an invalid param, and returns null when the template yields no
        // head fields, so both null and empty tables must pass through unchanged.
        IntrTable table = queryIntrDataByParam(param);
        if (table == null || CollectionUtils.isEmpty(table.getRows())) {
            return table;
        }
        // 编码转名称
        for (IntrRow row : table.getRows()) {
            Map<String, Object> item = row.getData();
            for (IntrField field : table.getHead()) {
                // Only F7 columns are rewritten, in place in the row's map, from a bare number to
                // a Pair of (number, member name); all other columns keep their raw value.
                if ("F7".equals(field.getShowType())) {
                    Object value = item.get(field.getNumber());
                    item.put(field.getNumber(),
                        getEntityInfo(param.getModelNumber(), field, value));
                }
            }
        }

        return table;
    }

    private static Pair<Object, String> getEntityInfo(String modelNumber, IntrField field,
                                                      Object value) {
        // Blank or null cells become a null entry rather than a Pair, so callers must expect null
        // for empty F7 cells.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }

        // dimInfo is the (id, number, membermodel) tuple set in queryIntrFieldByIds, so p2 is the
        // dimension number used to look up the member.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber,
            field.getDimInfo().p2, value.toString());
        return Pair.onePair(value, node.getName());
    }

    /**
     * query inner data by param.
     *
     * @param param
     * @return InterData
     */
    public static IntrTable queryIntrDataByParam(IntrMergeParam param) {
        IntrTable intrTable = null;
        // All eight param parts must be non-null (see checkParam); otherwise the exception below
        // reports the whole param.
        if (checkParam(param)) {
            // 1.default 合并节点类型.
            String dataModelNum = queryDataModel(param, mergenodeType);
            // 2.Query Intr field.
            List<IntrField> head = queryMergeFieldsForMerge(param.getTemplateId());
            // An empty head skips the data query and leaves intrTable null.
            if (head.size() > 0) {
                // EC and DC are currency markers rather than stored currencies; they are replaced
                // by the currency number configured for the entity in that year and period, e.g.
                // EC for an entity held in CNY becomes "CNY". Any other currency number is used as
                // given.
                String currency = param.getCurrency().p2;
                if (CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2)
                    || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2)) {
                    currency = OrgCurrencyServiceHelper
                        .getCurrencyDynById(param.getEntity().p1, param.getYear().p1,
                            param.getPeriod().p1)
                        .getString("number");
                }
                // Rows come from the merge-node data model only, restricted by queryMergeData to
                // ADJ process and EntityInput audit trail.
                DynamicObjectCollection buses = queryMergeData(param.getModel().p2, dataModelNum,
                    param.getEntity().p2, param.getScenario().p2, param.getYear().p2,
                    param.getPeriod().p2, currency);
                intrTable = new IntrTable(head, buses);
            }
        } else {
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("参数有误：%s。", "QueryIntrDataService_01",
                        "fi-bcm-business", new Object[] {}),
                    param));
        }
        return intrTable;
    }

    /**
     * build and query seller or buyer data by param.
     *
     * @param modelNum            Model number
     * @param dataModelNum        datamodel number
     * @param scenarioNum         scenario number
     * @param yearNum             year number
     * @param periodNum           period number
     * @param currencyNum         currency number
     * @param orgNums             org number.
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection querySellerOrBuyerData(String modelNum,
                                                                 String dataModelNum,
                                                                 String scenarioNum, String yearNum,
                                                                 String periodNum,
                                                                 String currencyNum,
                                                                 Set<String> orgNums) {

        // Unlike queryMergeData, no single org is fixed here: both org and IC must lie in orgNums,
        // so only trades between members of the set match. For orgNums {A, B}, rows A→B and B→A
        // match, but A→C does not.
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber", "=", modelNum);
        qb.add("datamodel", "=", dataModelNum);
        qb.add("scenario", "=", scenarioNum);
        qb.add("year", "=", yearNum);
        qb.add("period", "=", periodNum);
        qb.add("currency", "=", currencyNum);
        // Org and Ic dims are the same.
        qb.add(IntrConstant.FIELD_ORG_NUMBER, "in", orgNums);
        qb.add(IntrConstant.FIELD_IC_NUMBER, "in", orgNums);
        // The extends group is resolved from the model id found by its show number, together with
        // the data model number.
        qb.add("extendsgroup", "=",
            IntrReportHelper.getGroupNumByModelNum(
                MemberReader.findModelIdByShowNum(modelNum), dataModelNum));
        // 只取买卖方数据对应的流程
        qb.add("process", "in", IntrConstant.SELLER_BUYER_DATA_PROCESS);
        // Selects id plus every field declared on the entity, so newly added fields are returned
        // without changing this list; no sort order is requested here.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        return QueryServiceHelper.query("bcm_extenddata_bus", "id," + String.join(",", fields), qb.toArray());
    }

    /**
     * query merged data by parameter.
     * only extenddata_bus.
     *
     * @param modelNum       model number.
     * @param datamodelNum   datamodel number
     * @param entityNum      entity number
     * @param scenarioNum    scenario number
     * @param yearNum        year number
     * @param periodNum      period number
     * @param currencyNum    currency number
     */
    public static DynamicObjectCollection queryMergeData(String modelNum, String datamodelNum,
                                                         String entityNum, String scenarioNum,
                                                         String yearNum, String periodNum,
                                                         String currencyNum) {
        // A null exclusion set means no rows are filtered out by id.
        return queryMergeData(modelNum, datamodelNum, entityNum, scenarioNum, yearNum, periodNum,
            currencyNum, null);
    }

    /**
     * query merged data by parameter.
     * only extenddata_bus.
     *
     * @param modelNum       model number.
     * @param datamodelNum   datamodel number
     * @param entityNum      entity number
     * @param scenarioNum    scenario number
     * @param yearNum        year number
     * @param periodNum      period number
     * @param currencyNum    currency number
     * @param notInIds       will filter out these ids.
     */
    public static DynamicObjectCollection queryMergeData(String modelNum, String datamodelNum,
                                                         String entityNum, String scenarioNum,
                                                         String yearNum, String periodNum,
                                                         String currencyNum, Set<Long> notInIds) {
        // Filters one entity (org) and only rows entered as ADJ adjustments with the EntityInput
        // audit trail, which is the data set the merge view edits.
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber", "=", modelNum);
        qb.add("datamodel", "=", datamodelNum);
        qb.add("org", "=", entityNum);
        qb.add("scenario", "=", scenarioNum);
        qb.add("year", "=", yearNum);
        qb.add("period", "=", periodNum);
        qb.add("currency", "=", currencyNum);
        qb.add("extendsgroup", "=",
            IntrReportHelper.getGroupNumByModelNum(
                MemberReader.findModelIdByShowNum(modelNum), datamodelNum));
        qb.add("process", "=", "ADJ");
        qb.add("audittrail", "=", "EntityInput");
        // A null or empty set adds no condition, so no empty "not in" clause is sent.
        if (!CollectionUtils.isEmpty(notInIds)) {
            qb.add("id", "not in", notInIds);
        }
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        // Sorting by sid and then id gives a stable row order for the table.
        return QueryServiceHelper.query("bcm_extenddata_bus", "id," + String.join(",", fields), qb.toArray(), "sid asc, id asc");
    }

    /**
     * query seller fields by templateId.
     */
    public static List<IntrField> querySellerFields(Long templateId) {
        // Resolves the template's seller ext model id and builds its fields from it.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate",
            "id,seller.id", new QFilter[] { new QFilter("id", "=", templateId) });
        return queryBuyerOrSellerFields(template.getLong("seller.id"));
    }

    /**
     * query buyer fields by templateId.
     */
    public static List<IntrField> queryBuyerFields(Long templateId) {
        // Same as querySellerFields but uses the template's purchaser ext model.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate",
            "id,purchaser.id", new QFilter[] { new QFilter("id", "=", templateId) });
        return queryBuyerOrSellerFields(template.getLong("purchaser.id"));
    }

    /**
     * Query buyer or seller fields by extModelId.
     *
     * @param extModleId ExtModel id
     */
    public static List<IntrField> queryBuyerOrSellerFields(Long extModleId) {
        List<IntrField> result = new ArrayList<>(16);
        // Common field first.
        result.addAll(IntrField.getCommonField());

        // A null or 0 id means there is no ext model, so only the common fields are returned.
        if (extModleId == null || extModleId.equals(0L)) {
            return result;
        }

        // Then query ext fields.
        DynamicObjectCollection extFieldDocs = QueryServiceHelper.query(
            "bcm_extmodelfield",
            "id,extfield.id", new QFilter[] { new QFilter("extmodelid", "=", extModleId) });
        // The Set removes duplicate ids. The resulting ext field order is that of the
        // bcm_structofextend query, not the ext model's own order.
        Set<Long> extFieldIds = extFieldDocs.stream()
            .map(item -> item.getLong("extfield.id"))
            .collect(Collectors.toSet());
        result.addAll(queryIntrFieldByIds("ext", extFieldIds));

        // Then query dim fields
        DynamicObjectCollection dimFieldDocs = QueryServiceHelper.query(
            "bcm_extmodeldim",
            "id,dimension.id", new QFilter[] { new QFilter("extmodelid", "=", extModleId) });
        Set<Long> dimFieldIds = dimFieldDocs.stream()
            .map(item -> item.getLong("dimension.id"))
            .collect(Collectors.toSet());
        // Dim fields are appended after ext fields. The intercompany dimension is dropped inside
        // queryIntrFieldByIds.
        result.addAll(queryIntrFieldByIds("dim", dimFieldIds));

        return result;
    }

    /**
     * Query merge fields
     * && fields with a formula are read only, the others editable
     * @param templateId
     */
    public static List<IntrField> queryMergeFieldsForCsl(Long templateId) {
        // Every field's readOnly flag is overwritten: fields with a non-blank formula become read
        // only and all others become editable.
        List<IntrField> result = queryMergeFields(templateId);
        for (IntrField intrField : result) {
            if (kd.fi.bcm.fel.common.StringUtils.isBlank(intrField.getFormula())) {
                intrField.setReadOnly(Boolean.FALSE);
                continue;
            }
            intrField.setReadOnly(Boolean.TRUE);
        }
        return result;
    }

    /**
     * Unlike queryMergeFieldsForCsl, this never sets readOnly to false, so fields that match no
     * rule below keep whatever flag queryMergeFields produced.
     */
    public static List<IntrField> queryMergeFieldsForMerge(Long templateId) {
        List<IntrField> result = queryMergeFields(templateId);
        for (IntrField field : result) {
            // 匹配字段需不可编辑
            if (field.isJoinKey()) {
                field.setReadOnly(true);
                continue;
            }
            // 关联字段预计算出来的也不可编辑
            if (!kd.fi.bcm.fel.common.StringUtils.isBlank(field.getFormula()) || "INTR_000".equals(field.getNumber()) || "INTR_001".equals(field.getNumber())) {
                field.setReadOnly(true);
            }
        }
        return result;
    }

    /**
     * Query merge fields
     * && return final field list
     *
     * @return Merge fields.
     */
    public static List<IntrField> queryMergeFields(Long templateId) {
        List<IntrField> result = new ArrayList<>(16);

        // Selecting papertemplatefield.* entry fields returns one row per template field entry,
        // with the header columns (id, model, seller, purchaser) repeated on each row.
        String selectFields = "id,model.id,seller.id,purchaser.id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.dimmodelfield.dimension.id,"
            + "papertemplatefield.extmodelfield.isnecessary,papertemplatefield.extmodelfield.uniquecheck,"
            + "papertemplatefield.dimmodelfield.isnecessary,papertemplatefield.dimmodelfield.uniquecheck,"
                + "papertemplatefield.formula,papertemplatefield.executeseq,papertemplatefield.ismerge";

        // Sorting by entry seq makes the returned fields follow the order defined in the template.
        DynamicObjectCollection mergeFieldList = QueryServiceHelper.query(
            "bcm_papertemplate",
            selectFields,
            new QFilter[] { new QFilter("id", "=", templateId) },
            "papertemplatefield.seq asc");

        // A missing template yields an empty list, without the common fields that
        // queryBuyerOrSellerFields always adds.
        if(CollectionUtils.isEmpty(mergeFieldList)){
          return result;
        }
        // All rows belong to one template, so the first row's model id applies to all of them.
        long modelId = mergeFieldList.get(0).getLong("model.id");
        // the common fields should be calculated first and init memberModelId to dimfields's dimInfo
        List<IntrField> commonFields = IntrField.getCommonField();
        // Common fields get their dimInfo initialised against this model before being added, so
        // later member lookups use the right member model.
        commonFields.forEach(e -> IntrReportHelper.getAndInitDimInfo(modelId, e));
        result.addAll(commonFields);

        // query ext field list
        Set<Long> extFieldIds = mergeFieldList.stream()
            .map(item -> item.getLong("papertemplatefield.extmodelfield.extfield.id"))
            .filter(e -> e != 0L)
            .collect(Collectors.toSet());
        // Maps are keyed by field id so each template entry can find its converted field in the
        // loop below.
        Map<Long, IntrField> extFieldMap = queryIntrFieldByIds("ext", extFieldIds).stream()
            .collect(Collectors.toMap(IntrField::getId, item -> item));

        // Query dim field list
        Set<Long> dimFieldIds = mergeFieldList.stream()
            .map(item -> item.getLong("papertemplatefield.dimmodelfield.dimension.id"))
            .filter(e -> e != 0L)
            .collect(Collectors.toSet());
        Map<Long, IntrField> dimFieldMap = queryIntrFieldByIds("dim", dimFieldIds).stream()
            .collect(Collectors.toMap(IntrField::getId, item -> item));
        // combine.
        for (DynamicObject doc : mergeFieldList) {
            boolean isExtField = true;
            IntrField field = extFieldMap
                .get(doc.getLong("papertemplatefield.extmodelfield.extfield.id"));
            if (field == null) {
                field = dimFieldMap
                    .get(doc.getLong("papertemplatefield.dimmodelfield.dimension.id"));
                isExtField = false;
            }
            if (field != null) {
                // Formula, execution sequence and join-key flag come from the template entry
                // itself. Required and unique come from the ext or dim model field, depending on
                // which map matched.
                field.setFormula(doc.getString("papertemplatefield.formula"));
                field.setFormulaSeq(doc.getInt("papertemplatefield.executeseq"));
                field.setJoinKey(doc.getBoolean("papertemplatefield.ismerge"));
                if (isExtField) {
                    field.setRequired(doc.getBoolean("papertemplatefield.extmodelfield.isnecessary"));
                    field.setUnique(doc.getBoolean("papertemplatefield.extmodelfield.uniquecheck"));
                } else {
                    field.setRequired(doc.getBoolean("papertemplatefield.dimmodelfield.isnecessary"));
                    field.setUnique(doc.getBoolean("papertemplatefield.dimmodelfield.uniquecheck"));
                }

                result.add(field);
            }
        }

        return result;
    }

    /**
     * Query IntrField by id.
     *
     * @param fieldType Field type.
     * @param fieldIds  Field ids.
     * @return IntrField(ID, number, name, fieldType, boundField)
     */
    public static List<IntrField> queryIntrFieldByIds(String fieldType, Set<Long> fieldIds) {
        // Returns an empty list for empty ids and for any fieldType other than "ext" or "dim".
        List<IntrField> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(fieldIds)) {
            return result;
        }

        if ("ext".equals(fieldType)) {
            String selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id,model.id";
            DynamicObjectCollection fields = QueryServiceHelper.query(
                "bcm_structofextend", selectFields,
                new QFilter[] { new QFilter("id", "in", fieldIds) });
            if (fields == null || fields.isEmpty()) {
                return result;
            }

            //find link_dimension value (multi-fields)
            long modelId = fields.get(0).getLong("model.id");
            // Ext fields that link to a dimension appear in this map. The map is keyed by ext
            // field id.
            Map<Long, MultiF7Results> linkDimMap =
                ExtDataUtil.getMultiF7ValueByExtMemIds(new ArrayList<>(fieldIds), modelId);

            for (DynamicObject fieldDyn : fields) {
                IntrField field = convertExtField(fieldDyn);
                MultiF7Results link = linkDimMap.get(field.getId());
                // A linked ext field is shown as F7 and takes the linked dimension's (id, number,
                // membermodel) as its dimInfo, so getEntityInfo can resolve member names for it.
                if (link != null) {
                    field.setShowType("F7");
                    field.setLinkDim(true);
                    DynamicObject dimDy = link.getDimDy();
                    field.setDimInfo(Tuple.create(dimDy.getLong("id"),
                        dimDy.getString("number"), dimDy.getString("membermodel")));
                }
                result.add(field);
            }

        } else if ("dim".equals(fieldType)) {
            String selectFields = "id,number,name,fieldmapped,membermodel";
            DynamicObjectCollection fields = QueryServiceHelper.query(
                "bcm_dimension", selectFields,
                new QFilter[] { new QFilter("id", "in", fieldIds) });
            if (fields == null || fields.isEmpty()) {
                return result;
            }
            for (DynamicObject fieldDyn : fields) {
                // The intercompany dimension is never returned as a field.
                if(!DimTypesEnum.INTERCOMPANY.getNumber().equals(fieldDyn.getString("number"))) {
                    IntrField field = convertDimField(fieldDyn);
                    // For a dim field, dimInfo is the dimension's own (id, number, membermodel).
                    field.setDimInfo(Tuple.create(fieldDyn.getLong("id"),
                            fieldDyn.getString("number"), fieldDyn.getString("membermodel")));
                    result.add(field);
                }
            }
        }

        return result;
    }

    /**
     * Query extField by numbers.
     *
     * @param fieldNums Field numbers
     * @return IntrField list.
     */
    public static List<IntrField> queryExtFieldByNumbers(Long modelId,  Set<String> fieldNums) {
        // Looks up by number within one model. Unlike queryIntrFieldByIds, it does no
        // linked-dimension lookup, so fields keep the show type set by convertExtField.
        List<IntrField> result = new ArrayList<>(16);

        String selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id";
        DynamicObjectCollection fileds = QueryServiceHelper.query(
            "bcm_structofextend", selectFields,
            new QFilter[] { new QFilter("number", "in", fieldNums) ,new QFilter("model", "=",modelId)
               });
        if (fileds == null || fileds.isEmpty()) {
            return result;
        }

        for (DynamicObject filed : fileds) {
            result.add(convertExtField(filed));
        }

        return result;
    }

    /** query the template's data model number of the given type */
    private static String queryDataModel(IntrMergeParam param, int type) {
        // The template must belong to the param's model, as well as match the template id.
        QFilter qFilter = new QFilter("model", "=", param.getModel().p1);
        qFilter.and("id", "=", param.getTemplateId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_papertemplate",
            "id,seller.number,purchaser.number,mergenode.number", new QFilter[] { qFilter });
        // Returns null when no template matches. That null is then used as the data model filter
        // value by the callers.
        if (dynamicObject != null) {
            return type == sellerType ? dynamicObject.getString("seller.number")
                : (type == purchaserType ? dynamicObject.getString("purchaser.number")
                    : dynamicObject.getString("mergenode.number"));
        }
        return null;
    }

    private static IntrField convertExtField(DynamicObject field) {
        List<Object> enumList = null;
        String eunmDataType = null;
        // A non-zero enum item id loads the enum values in query order. The enum's data type is
        // taken from the first value. If no values exist, enumList stays null.
        if (field.getLong("enumitem.id") != 0) {
            DynamicObjectCollection enumItems = EnumItemServiceHelper
                .queryEnumValue(Sets.newHashSet(field.getLong("enumitem.id")));
            if (enumItems != null && !enumItems.isEmpty()) {
                enumList = enumItems.stream().map(item -> item.get("enumvalue"))
                    .collect(Collectors.toList());
                eunmDataType = enumItems.get(0).getString("datatype");
            }

        }
        // The last argument is "eunm" only when enum values were loaded, and null otherwise.
        IntrField intrField = new IntrField(field.getLong("id"), field.getString("number"),
            field.getString("name"), "ext", field.getString("fieldmapped"),
            field.getString("datatype"), enumList, eunmDataType, field.getString("exchange"),
            enumList == null ? null : "eunm");
        return intrField;
    }

    private static IntrField convertDimField(DynamicObject field) {
        String fieldmapped = field.getString("fieldmapped");
        // An empty mapped field falls back to the dimension number in lower case. Locale.ENGLISH
        // keeps the case mapping independent of the server's default locale; for example, "Entity"
        // becomes "entity".
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(fieldmapped)) {
            // fall back to the lower-case dimension number
            fieldmapped = field.getString("number").toLowerCase(Locale.ENGLISH);
        }
        // Dim fields are always text, use NUM as exchange type and pass "F7", the value the F7
        // checks in this class compare against.
        IntrField intrField = new IntrField(field.getLong("id"), field.getString("number"),
            field.getString("name"), "dim",
            fieldmapped,
            DataTypeEnum.TXT.getOIndex(),
            null, null, ExtRateTypeEnum.NUM.index, "F7");
        return intrField;
    }

    private static boolean checkParam(IntrMergeParam param) {
        // Checks only that the parts are non-null, not the ids or numbers inside them.
        if (param != null && param.getEntity() != null && param.getCurrency() != null
            && param.getModel() != null && param.getPeriod() != null && param.getYear() != null
            && param.getScenario() != null && param.getTemplateId() != null) {
            return true;
        }
        return false;
    }

    /**
     * query self model data, by cell row
     *
     * @param : param 数据信息
     * @param : row cellrow单位
     * @param : indexMap 对应字段编码和索引
     * @return DynamicObject
     */
    public static DynamicObject queryRowDataByCellValue(IntrMergeParam param, List<Cell> row,
                                                        Map<String, Integer> indexMap) {
        // Returns the id of an existing bus row whose unique fields equal the values in this
        // spreadsheet row, so duplicates can be detected. It returns null when no row matches or
        // when the template has no unique fields.
        if (checkParam(param)) {
            try {
                // 1.default 合并节点类型.
                String dataModelNum = queryDataModel(param, mergenodeType);
                // 2.查询合并字段中的唯一性校验字段信息
                List<IntrField> heads = QueryIntrDataHelper.queryMergeFieldsForMerge(param.getTemplateId());
                DynamicObject template = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId());
                // Which fields count as unique depends on the template's usage.
                List<IntrField> uniqueFileds = IntrReportHelper.getUniqueFields(heads, template.getString("usage"));
                if (!CollectionUtils.isNotEmpty(uniqueFileds)) {
                    return null;
                }
                String currency = param.getCurrency().p2;
                if (CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2)
                    || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2)) {
                    currency = OrgCurrencyServiceHelper
                        .getCurrencyDynById(param.getEntity().p1, param.getYear().p1,
                            param.getPeriod().p1)
                        .getString("number");
                }
                // ==bcm_extenddata_bus==
                QFBuilder qb = new QFBuilder();
                qb.add("modelnumber", "=", param.getModel().p2);
                qb.add("datamodel", "=", dataModelNum);
                qb.add("org", "=", param.getEntity().p2);
                qb.add("scenario", "=", param.getScenario().p2);
                qb.add("year", "=", param.getYear().p2);
                qb.add("period", "=", param.getPeriod().p2);
                qb.add("currency", "=", currency);
                qb.add("extendsgroup", "=", IntrReportHelper.getGroupNumByModelNum(param.getModel().p1, dataModelNum));
                // indexMap maps a field number to its column in row. A field missing from indexMap
                // makes the unboxing fail, and that error is caught below.
                for (IntrField uniqueFiled : uniqueFileds) {
                    Cell cell = row.get(indexMap.get(uniqueFiled.getNumber()));
                    // A null value adds no condition. A blank text value also adds none, so it
                    // does not narrow the match. For numeric data types, any non-null value is
                    // used, even one whose text is empty.
                    if (cell.getValue() != null && (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(uniqueFiled.getDataType())
                        || !kd.fi.bcm.fel.common.StringUtils.isEmpty(cell.getValue().toString()))) {
                        if ("F7".equals(uniqueFiled.getShowType())) {
                            // F7 cells are compared by the member number kept in the cell's user
                            // object, not by the displayed value.
                            qb.add(uniqueFiled.getBoundField(), "=", cell.getUserObject("number"));
                        } else {
                            // Numeric fields compare the BigDecimal directly. Date fields are
                            // parsed from the cell text. Everything else compares as a string.
                            if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(uniqueFiled.getDataType())
                            && cell.getValue() instanceof BigDecimal)
                            { qb.add(uniqueFiled.getBoundField(), "=", cell.getValue()); }
                            else if (DataTypeEnum.DATETP.getOIndex().equals(uniqueFiled.getDataType())) {
                                qb.add(uniqueFiled.getBoundField(), "=", DateTimeUtils.parseStrDate(cell.getValue().toString()));
                            } else {
                                qb.add(uniqueFiled.getBoundField(), "=", cell.getValue().toString());
                            }
                        }
                    }
                }
                return QueryServiceHelper.queryOne("bcm_extenddata_bus", "id", qb.toArray());
            } catch (Exception e) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("查询失败：%s。", "QueryIntrDataService_02",
                        "fi-bcm-business", new Object[] {}), e.getMessage()));
            }
        }
        // Reached only when checkParam fails.
        throw new KDBizException(
            String.format(
                ResManager.loadKDString("参数有误：%s。", "QueryIntrDataService_01",
                    "fi-bcm-business", new Object[] {}),
                param));
    }

    /**
     * query whether exist data(查询数据是否已经存在, 相同的维度), true=存在,
     *
     * @param : param 数据信息
     * @return boolean
     */
    public static Boolean isExistIntrData(IntrMergeParam param) {
        // Does not call checkParam, so every param part must already be set before this is called.
        String currency = param.getCurrency().p2;
        if (CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2)
            || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2)) {
            currency = OrgCurrencyServiceHelper
                .getCurrencyDynById(param.getEntity().p1, param.getYear().p1, param.getPeriod().p1)
                .getString("number");
        }
        // 1.default 合并节点类型.
        String dataModelNum = queryDataModel(param, mergenodeType);
        // ==bcm_extenddata_bus==
        QFBuilder qb = new QFBuilder();
        // Uses the same conditions as queryMergeData (ADJ process, EntityInput audit trail). The
        // extends group comes from the param's model id rather than a lookup by show number.
        qb.add("modelnumber", "=", param.getModel().p2);
        qb.add("datamodel", "=", dataModelNum);
        qb.add("org", "=", param.getEntity().p2);
        qb.add("scenario", "=", param.getScenario().p2);
        qb.add("year", "=", param.getYear().p2);
        qb.add("period", "=", param.getPeriod().p2);
        qb.add("currency", "=", currency);
        qb.add("extendsgroup", "=", IntrReportHelper.getGroupNumByModelNum(param.getModel().p1, dataModelNum));
        qb.add("process", "=", "ADJ");
        qb.add("audittrail", "=", "EntityInput");
        // exists only checks whether a matching row is present and loads no row data.
        return QueryServiceHelper.exists("bcm_extenddata_bus", qb.toArray());
    }

}
