/*
 * Exports the members of one dimension of a model into a streaming Excel workbook and returns the
 * written file's path. export writes the header through ExportUtil, works out which member ids to
 * export, and then precomputes lookup maps keyed by member id or number: defined properties, scene
 * currency scales, account scales, security classes and shield rules. Member ids are then loaded
 * in batches of 100,000. setDynValue walks each batch and fills the shared exportList, and
 * getJsonObject turns every listed member into a JSON row that ExportWriter writes. The dimension
 * entity name passed as extendData selects the per-dimension conversions throughout, and it is
 * stored in sExtendData before any batch runs because setDynValue and getMatchEffDate read it.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.business.export.strategy.helper.UserDefinedDimShortNumAndFieldMapCache;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Export strategy for dimension members. The only working entry point is the export overload that
 * takes extendData. Per-export state lives in the sExtendData and exportList instance fields.
 */
public class DimensionMemberExportStrategy implements IExport {

    protected static final Log LOG = LogFactory.getLog(DimensionMemberExportStrategy.class);

    /**
     * 文件名前缀
     */
    private final String exportPrefix = ResManager.loadKDString("\u5f15\u51fa\u6570\u636e_", "ExportExecute_0", "fi-bcm-business", new Object[0]);

    /**
     * Entity name of the dimension being exported, copied from extendData at the start of export.
     * setDynValue and getMatchEffDate compare it with "bcm_entitymembertree".
     */
    private String sExtendData;

    private static final String ACCOUNTSCALE = "accountscale";
    /**
     * Used both as the in-memory row window of the streaming workbook and as the id chunk size for
     * the defined-property queries.
     */
    private static final int batchSize = 100000;

    /**
     * 导出枚举类型维度名称的集合
     */
    public static final Set<String> ENUM_NEED_NAME = Sets.newHashSet("bcm_accountmembertree",
            "bcm_changetypemembertree", "bcm_scenemembertree", "bcm_userdefinedmembertree");

    /**
     * Buffer for the rows of the current batch. setExportProperties appends to it, the export loop
     * reads it, and it is cleared at the end of each batch so that rows are not written twice.
     */
    private List<DynamicObject> exportList = new ArrayList<>(10);

    /**
     * 导出维度成员数据
     *
     * @param routeAppId 路由应用id
     * @param template   模板数据id
     * @param formId     表单标识
     * @param extendData 扩展数据
     * @return filePath
     */
    @Override
    public String export(String routeAppId, long template, String formId, String extendData, Map<String,Object> outputParams) throws IOException {
        // modelId and dimId must be stored as Long values, because they are cast here and later
        // unboxed to long by getIdPropertyMap and getThisDimensionMemberShieldDim.
        Long modelId = (Long) outputParams.get("modelId");
        Long dimId = (Long) outputParams.get("dimId");
        String schemeId = outputParams.get("schemeId")==null?null:outputParams.get("schemeId").toString();
        Object selectData = outputParams.get("selectData");
        // An absent selectData gives an empty list, and getMemberIds then exports every member of
        // the dimension instead of a selection.
        List<Long> memIds = selectData==null? new ArrayList<>():(List<Long>)selectData;

        sExtendData = extendData;
        // The streaming workbook keeps at most batchSize rows in memory and spills older rows to
        // compressed temporary files.
        SXSSFWorkbook wb = new SXSSFWorkbook(batchSize);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);

        // Writes the header rows and returns the column format. Row 2 of the sheet is read back
        // later by setHiddenColumn.
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadCustomized(wb, sheet, styles, routeAppId, formId, template, extendData,modelId,dimId);

        // Without a format, nothing is written and the caller gets null in place of a file path.
        if (format == null) {
            return null;
        }

        // Must run before any load, since the field list drives every
        // BusinessDataServiceHelper.load below.
        String selectFields = getSelectedFields(extendData, format, schemeId);
        memIds = getMemberIds(modelId, dimId, extendData, schemeId, memIds);

        //定义元属性数据
        Map<Long, String> idPropertyMap = getIdPropertyMap(extendData, memIds, modelId, dimId);
        //生成币别与精度字段值
        Map<Long, String> idCurrencyScaleMap = new HashMap<>();
        // Fills idCurrencyScaleMap in place. The map stays empty for every dimension except
        // scenes.
        getIdCurrencyScale(extendData, modelId, idCurrencyScaleMap);
        //会计精度
        Map<String, Integer> accountScaleMap = getAccountScale(extendData, modelId);
        //文件名，实体-委托方案
        String fileName = ExportUtil.genFullFileName(template, extendData, exportPrefix);
        // Cache of loaded consolidation schemes keyed by scheme id. getJsonObject fills it so that
        // rows sharing a scheme load it only once.
        Map<Long, DynamicObject> schemeParent = new HashMap<>();
        //生成安全等级数据
        Map<Long, DynamicObject> id2permClass = getThisDimensionMemberPermClass(modelId, extendData);
        //屏蔽维度
        Map<String, String> allRuleStrByMembers = getThisDimensionMemberShieldDim(modelId,dimId,extendData,memIds);
        DimShortNumAndFieldMap dimShortNumAndFieldMap = new DimShortNumAndFieldMap(modelId);
        setHiddenColumn(sheet,dimShortNumAndFieldMap,extendData);
        // Data rows start after the header block. rowIndex is incremented before each write, so
        // the first member of batch 0 lands on row 4 and the first member of batch 1 lands on row
        // 100004.
        int starIndex = 3;
        int batchNums = 100000;
        AtomicInteger batch = new AtomicInteger(0);
        // memIds is consumed in chunks of batchNums ids. The callback loads each chunk, writes it
        // and then advances the batch counter that fixes the next chunk's starting row.
        BatchProcessHelper.batchConsume(memIds,batchNums,batchIds -> {
            // 每批十万条数据，行号按批次递增
            int rowIndex = starIndex + batch.get()*batchNums;
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("id", "in", batchIds);
            // Sorting by level and then dseq gives setDynValue rows that are already ordered
            // within the tree.
            DynamicObject[] batchDatas  = BusinessDataServiceHelper.load(extendData, selectFields, qf.toArray(), "level,dseq");
            // Repopulates exportList from this batch. Roots without a parent and the entity root
            // "Entity" are left out, so the list can be shorter than the chunk.
            setDynValue(batchDatas);

            for (DynamicObject dyn : exportList) {

                JSONObject jsonObject = getJsonObject(extendData, idCurrencyScaleMap, accountScaleMap
                    , idPropertyMap, schemeParent, dyn ,dimShortNumAndFieldMap,id2permClass,allRuleStrByMembers);
                // For user-defined dimensions, the enumitem column is pointed at its "name" key,
                // which getJsonObject has already replaced with the localized name. Repeating this
                // on every row leaves the same result.
                boolean flag = "bcm_userdefinedmembertree".equals(extendData) && format.properties.containsKey("enumitem");
                if (flag){
                    ((Map)format.properties.get("enumitem")).put("DataKey","name");
                }
                // 写入一行数据
                rowIndex ++;
                ExportWriter.writeData(wb, sheet, styles, jsonObject, rowIndex, format, false,fileName,false);
                // At row index 1,000,000 the rest of this batch is skipped. The return leaves only
                // the current callback, not the batching.
                if(rowIndex>=1000000) {
                    return;
                }

            }
            // Called once per batch, after that batch's rows are written.
            ExportUtil.postDataToSheet(wb, sheet);
            // The counter must advance and the list must be cleared in this order before the next
            // chunk's callback computes its start row and refills exportList.
            batch.getAndIncrement();
            exportList.clear();
        });
        // 表头维度名称填写
        ExportUtil.setDimensionName(wb,sheet);
        //清空缓存
        UserDefinedDimShortNumAndFieldMapCache.clear();
        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * This overload writes no file and always returns null.
     */
    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }

    /**
     * Builds, for each scene member, a text of every model currency with its scale, in the form
     * "CNY:<default>,USD:4". Currencies follow dseq order, and the scene's own scale entries
     * override the default taken from CurrencyScaleEnum.TWOSCALE.
     */
    private void getIdCurrencyScale(String extendData, Long modelId, Map<Long, String> idCurrencyScaleMap) {
        // 获取维度成员生效的当前模型下的币别信息
        if (!"bcm_scenemembertree".equalsIgnoreCase(extendData)) {
            return;
        }
        // Loads all scenes of the model, not only the exported ones, and keys them by id.
        QFilter sceneFilter = new QFilter("model", "=", modelId);
        DynamicObject[] sceneObjs = BusinessDataServiceHelper.load("bcm_scenemembertree",
                "id,name,number,scaleentry,scaleentry.currency,scaleentry.scale", sceneFilter.toArray());
        Map<Long, Map<String, Object>> idCurrencyMap = new HashMap<>(16);
        Arrays.stream(sceneObjs).forEach(dyn -> {
            Map<String, Object> temp = new LinkedHashMap<>(16);
            // A LinkedHashMap keyed by currency number holds one scene's scale entries. Only
            // currencies that also appear in curMap reach the output.
            dyn.getDynamicObjectCollection("scaleentry").forEach(e -> temp.put(e.getString("currency.number"), e.getInt("scale")));
            idCurrencyMap.put(dyn.getLong("id"), temp);
        });

        String selectFields = "id,name,number";
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        // The structural currency members "Currency", "EC", "PC" and "DC" are excluded, so they
        // never appear in the scale text.
        QFilter numberFilter = new QFilter("number", "not in", new String[]{"Currency", "EC", "PC", "DC"});
        DynamicObjectCollection currencyInfoList = QueryServiceHelper.query("bcm_currencymembertree",
                selectFields, new QFilter[]{modelFilter, numberFilter}, "dseq");
        Map<String, String> curMap = new LinkedHashMap<>();
        if (CollectionUtils.isNotEmpty(currencyInfoList)) {
            for (DynamicObject currencyInfo : currencyInfoList) {
                String number = currencyInfo.getString("number");
                // 默认值是2
                curMap.put(number, CurrencyScaleEnum.TWOSCALE.getValue());
            }
        }

        // Example: currencies CNY and USD with a scene entry USD:4 give "CNY:<default>,USD:4,",
        // which is then trimmed to drop the final comma.
        idCurrencyMap.forEach((k, v) -> {
            //拼接所有币别精度
            StringBuilder builder = new StringBuilder();
            curMap.forEach((sysNumber, sysScale) -> {
                if (v.containsKey(sysNumber)) {
                    builder.append(sysNumber).append(":").append(v.get(sysNumber)).append(",");
                } else {
                    builder.append(sysNumber).append(":").append(sysScale).append(",");
                }
            });
            // This drops the trailing comma. If the model has no currencies, the builder is empty
            // and no scale text is stored.
            if (builder.length() > 0) {
                idCurrencyScaleMap.put(k, builder.substring(0, builder.length() - 1));
            }
        });
    }

    /**
     * 将指定列设置为隐藏
     * @param dimShortNumAndFieldMap
     * @param entityName
     */
    protected void setHiddenColumn(SXSSFSheet sheet,DimShortNumAndFieldMap dimShortNumAndFieldMap, String entityName) {
        // Values of this map are column field keys, and they are compared with the header cells of
        // sheet row 2.
        Map<String,String> efStr = dimShortNumAndFieldMap.getShouldHiddenDimShortNumAndFieldMap();
        // getLastCellNum is one past the last cell index, so the loop covers every header cell of
        // that row.
        int num = sheet.getRow(2).getLastCellNum();
        for (int i = 0; i < num; i++) {
            SXSSFCell cell = sheet.getRow(2).getCell(i);
            if (efStr.containsValue(cell.getStringCellValue())) {
                sheet.setColumnHidden(i, true);
            }
        }
    }

    /**
     * An empty batch adds nothing to exportList. Otherwise the property checks use the first
     * object's entity type, which is shared by the whole batch.
     */
    private void setDynValue(DynamicObject[] dync) {
        if (dync.length > 0) {
            // When a tree can be built, members are visited depth-first. When it cannot, they are
            // visited in the order in which they were loaded.
            DimensionTree<String, DynamicObject> tree = DimensionTree.createTreeFromDyn(dync);
            DataEntityPropertyCollection properties = dync[0].getDataEntityType().getProperties();
            // isaccountoffset is copied from accountpart only when the entity has both properties.
            boolean hasAccPart = properties.containsKey("accountpart") && properties.containsKey("isaccountoffset") ;
            boolean hasEffDate = properties.containsKey("effdate") && sExtendData.equals("bcm_entitymembertree");
            boolean isEntity = sExtendData.equals("bcm_entitymembertree");

            if (tree != null) {
                tree.dfs(t -> {
                    DynamicObject data = t.getData();
                    setExportProperties(data, hasAccPart, hasEffDate, isEntity);
                });
            } else {
                for (DynamicObject dynamicObject : dync) {
                    setExportProperties(dynamicObject, hasAccPart, hasEffDate, isEntity);
                }
            }

        }
    }

    private void setExportProperties(DynamicObject data, boolean hasAccPart, boolean hasEffDate, boolean isEntity) {

        // The member's own isaccountoffset is replaced by the value held on its linked
        // accountpart. When there is no accountpart, the member keeps its own value.
        DynamicObject accountpart = hasAccPart ? data.getDynamicObject("accountpart") : null;
        if (accountpart != null) {
            data.set("isaccountoffset", accountpart.get("isaccountoffset"));
        }

        // For entity members, effdate is overwritten with the date chosen by getMatchEffDate
        // before serialization.
        if (hasEffDate) {
            Date dEffDate = getMatchEffDate(data);
            data.set("effdate", dEffDate);
        }

        // A member reaches the export only if it has a parent. For entities, the structural root
        // number "Entity" is also dropped.
        if ((!isEntity || !"Entity".equals(data.getString("number"))) && data.getDynamicObject("parent") != null) {
            exportList.add(data);
        }
    }

    /**
     * 获取维度成员的自定义属性
     *
     * @param entityName
     * @param ids
     * @param modelId
     * @param dimensionId
     * @return
     */
    private Map<Long, String> getIdPropertyMap(String entityName, List<Long> ids, long modelId, long dimensionId) {
        // Returns member id mapped to text such as "A:a;B:b;", pairing each defined property
        // number with its value number. The text is later split into columns by
        // ExportUtil.convertMultiKeyValuePairString.
        Map<Long, String> result = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        // A dimension id of 0 means that property values from every dimension of the model are
        // read.
        if (dimensionId != 0L) {
            qf.and(new QFilter("dimension", "=", dimensionId));
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,propertyid.number pnumber", new QFilter[]{qf});

        // Maps a property value id to the pair of its property number and its value number.
        Map<Long, String[]> propIdValueMap = new HashMap<>(16);
        for (DynamicObject dc : dcs) {
            String[] data = new String[2];
            data[0] = dc.getString("pnumber");
            data[1] = dc.getString("number");
            propIdValueMap.put(dc.getLong("id"), data);
        }

        List<String> properties = DefinedPropertyUtil.getDefinedProperty(dimensionId);
        // The query returns id at column 0, followed by one column per defined property, in the
        // order given by getDefinedProperty.
        String selectFields = "id," + properties.stream().collect(Collectors.joining(","));

        // 模型id
        QFilter qfd = new QFilter("model", "=", modelId);
        DynamicObjectCollection dcsd = new DynamicObjectCollection();
        // Member ids are queried in chunks of batchSize, and the results are merged into dcsd.
        BatchProcessHelper.batchConsume(ids, batchSize, batchIds -> {
            // 成员ID
            QFilter qfIds = new QFilter("id", "in", batchIds);
            dcsd.addAll(QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qfd, qfIds}));
        });

        for (DynamicObject dyn : dcsd) {
            long id = dyn.getLong("id");
            StringBuilder sb = new StringBuilder();
            // Columns 1 to properties.size() hold property value ids. A value of 0 means no value,
            // and ids missing from propIdValueMap are skipped.
            for (int propIndex = 1; propIndex <= properties.size(); propIndex++) {
                // 根据 propIndex 获取 ID
                long propId = dyn.getLong(propIndex);
                if (propId != 0L) {
                    String[] ss = propIdValueMap.get(propId);
                    if (ss != null) {
                        // 例如：属性A:属性值A;
                        sb.append(String.format("%s:%s;", ss[0], ss[1]));
                    }
                }
            }
            // Every queried member gets an entry, which is an empty string when it has no values.
            result.put(id, sb.toString());
        }
        return result;
    }

    /**
     * 获取对应当前导出模板的json对象。
     * 例如实体的委托方案、变更记录等需要进行转换
     *
     * @param extendData
     * @param idCurrencyScaleMap
     * @param accountScaleMap
     * @param idPropertyMap
     * @param schemeParent
     * @param dyn
     * @param id2permClass
     * @param allRuleStrByMembers
     * @return
     */
    private JSONObject getJsonObject(String extendData, Map<Long, String> idCurrencyScaleMap,
                                     Map<String, Integer> accountScaleMap, Map<Long, String> idPropertyMap,
                                     Map<Long, DynamicObject> schemeParent, DynamicObject dyn, DimShortNumAndFieldMap dimShortNumAndFieldMap
                                     ,Map<Long, DynamicObject> id2permClass, Map<String, String> allRuleStrByMembers) {
        // The member is round-tripped through JSON so that the writer sees nested values as maps
        // and arrays, which are then rewritten per dimension below.
        String jsonStr = SerializationUtils.toJsonString(dyn);
        JSONObject jsonObject = (JSONObject) JSON.parse(jsonStr);

        if ("bcm_scenemembertree".equals(extendData)) {
            // 导出情景成员
            JSONArray jsonArrayCsl = jsonObject.getJSONArray("scenecslscheme");
            if (jsonArrayCsl != null && !jsonArrayCsl.isEmpty()) {
                jsonArrayCsl.forEach(j -> {
                    JSONObject json1 = (JSONObject) j;
                    JSONObject baseData = json1.getJSONObject("fbasedataid");
                    // Each scheme and period reference keeps only its name in the current locale,
                    // in place of the multi-language map.
                    baseData.put("name", LocaleString.fromMap((Map) baseData.get("name")).getLocaleValue());
                });
            }
            jsonObject.put("scenecslscheme", jsonArrayCsl);
            JSONArray jsonArray = jsonObject.getJSONArray("sceneperiod");
            if (jsonArray != null && !jsonArray.isEmpty()) {
                jsonArray.forEach(j -> {
                    JSONObject json1 = (JSONObject) j;
                    JSONObject baseData = json1.getJSONObject("fbasedataid");
                    baseData.put("name", LocaleString.fromMap((Map) baseData.get("name")).getLocaleValue());
                });
            }
            jsonObject.put("sceneperiod", jsonArray);
        }
        //枚举项名称取当前语言，缺省取默认语言
        if (ENUM_NEED_NAME.contains(extendData)) {
            JSONObject json = jsonObject.getJSONObject("enumitem");
            if (json != null && json.get("name") != null) {
                // Takes the name for the current language and falls back to the default language's
                // name when that is missing.
                Object name = ((JSONObject) json.get("name")).get(Lang.get().name());
                json.put("name", name == null ? ((JSONObject) json.get("name")).get(Lang.defaultLang().name()) : name);
                jsonObject.put("enumitem", json);
            }
        }

        if ("bcm_accountmembertree".equals(extendData)) {
            //原值不下载
            jsonObject.put("value", "");
            //会计科目精度
            if (accountScaleMap.get(dyn.getString("number")) != null) {
                jsonObject.put(ACCOUNTSCALE, accountScaleMap.get(dyn.getString("number")));
            }
            // 关联维度，处理关联维度
            if(!"[]".equals(jsonObject.get("dm_entry").toString())) {
                JSONArray dmEntryArr = (JSONArray) jsonObject.get("dm_entry");
                if(null !=dmEntryArr && !dmEntryArr.isEmpty()){
                    dmEntryArr.forEach(dmEntry -> {
                        JSONObject dmEntryObject = (JSONObject) dmEntry;
                        if(dmEntryObject.size() == 0) {
                            return;
                        }

                        String tempJson = (String) dmEntryObject.get("dm_val");
                        if ("".equals(tempJson)) {
                            return;
                        }

                        // 将dm_dim和dm_val匹配成文件对象
                        JSONArray dmvalJsom = JSON.parseArray(tempJson);
                        String combination = getCombination(dmvalJsom);
                        JSONObject dmDimObj = (JSONObject) dmEntryObject.get("dm_dim");
                        String shortNumber = (String) dmDimObj.get("shortnumber");
                        String colName = dimShortNumAndFieldMap.getColFieldByDimShortNumber(shortNumber);
                        if (colName == null){
                            return;
                        }
                        jsonObject.put(colName, combination);
                    });
                }
            }

            // 业务变更表单取得导入的format的日期
            JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
            // Business change records are flattened into one cell, one record per line as
            // "eff|exp;", keeping only the date part before the first space.
            if(!"[]".equals(jsonObject.get("bizchangerds").toString())) {
                StringBuilder excelBiz = new StringBuilder();
                if (bizChangeRdsEntryArr != null && !bizChangeRdsEntryArr.isEmpty()) {
                    bizChangeRdsEntryArr.forEach(entry -> {
                        JSONObject bizEntryObject = (JSONObject) entry;
                        if(bizEntryObject.size() == 0) {
                            return;
                        }

                        String bizEffDate = (String) bizEntryObject.get("bizeffdate");
                        String bizExpDate = (String) bizEntryObject.get("bizexpdate");

                        if (!StringUtils.isEmpty(bizEffDate)) {
                            excelBiz.append(bizEffDate.split(" ")[0]);
                            excelBiz.append("|");
                        }
                        if (!StringUtils.isEmpty(bizExpDate)) {
                            excelBiz.append(bizExpDate.split(" ")[0]);
                        }
                        excelBiz.append(";\n");
                    });
                }
                jsonObject.put("bizchangerds", excelBiz.toString());
            }
        }

        // 实体导出需要
        if ("bcm_entitymembertree".equals(extendData)) {
            JSONObject cslscheme = (JSONObject) jsonObject.get("cslscheme");
            if (cslscheme != null) {
                // 委托方案的导出需要还需要导出所在的分组列
                jsonObject.put("cslscheme", cslscheme);
                DynamicObject group;
                // The scheme is loaded once per id and then reused from schemeParent for later
                // members.
                if (schemeParent.get(cslscheme.getLong("id")) == null) {
                    group = BusinessDataServiceHelper.loadSingle(cslscheme.getLong("id"), "bcm_cslscheme");
                    schemeParent.put(cslscheme.getLong("id"), group);
                } else {
                    group = schemeParent.get(cslscheme.getLong("id"));
                }
                // 导出委托方案父级分组
                jsonObject.put("cslschemegroup", JSONObjectUtil.parseObjectOrder(SerializationUtils.toJsonString(group.get("parent"))));
            }

            DynamicObject entitypart = dyn.getDynamicObject("entitypart");
            if (entitypart != null) {
                // isouterorg is read from the linked entity part and is present only when the
                // member has one.
                jsonObject.put("isouterorg", dyn.get("entitypart.isouterorg"));
            }

            // 业务变更表单取得导入的format的日期
            JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
            // Entity business changes become lines of "changetype|eff|exp;". Any empty part is
            // left out, together with its separator.
            if(!"[]".equals(jsonObject.get("bizchangerds").toString())) {
                StringBuilder excelBiz = new StringBuilder();
                if (bizChangeRdsEntryArr != null && !bizChangeRdsEntryArr.isEmpty()) {
                    bizChangeRdsEntryArr.forEach(entry -> {
                        JSONObject bizEntryObject = (JSONObject) entry;
                        if (bizEntryObject.size() == 0) {
                            return;
                        }
                        String changeType = (String) bizEntryObject.get("changetype");
                        String bizEffDate = (String) bizEntryObject.get("bizeffdate");
                        String bizExpDate = (String) bizEntryObject.get("bizexpdate");

                        if (StringUtils.isNotEmpty(changeType)) {
                            excelBiz.append(changeType).append("|");
                        }
                        if (StringUtils.isNotEmpty(bizEffDate)) {
                            excelBiz.append(bizEffDate.split(" ")[0]).append("|");
                        }

                        if (StringUtils.isNotEmpty(bizExpDate)) {
                            excelBiz.append(bizExpDate.split(" ")[0]);
                        }
                        excelBiz.append(";\n");
                    });
                }
                jsonObject.put("bizchangerds", excelBiz.toString());
            }
            // 名称变更表单取得导入的format的日期
            JSONArray nameChangeRdsEntryArr = (JSONArray) jsonObject.get("namechangerds");
            // Each name change becomes "name|simplename|eff|exp;" using the current language. The
            // simple name is appended as it stands, so a missing one prints as "null".
            if(!"[]".equals(jsonObject.get("namechangerds").toString())) {
                StringBuilder excelName = new StringBuilder();
                if (nameChangeRdsEntryArr != null && !nameChangeRdsEntryArr.isEmpty()) {
                    nameChangeRdsEntryArr.forEach(entry -> {
                        JSONObject nameEntryObject = (JSONObject) entry;
                        if( nameEntryObject.size() == 0) {
                            return;
                        }
                        Object nameObj = ((JSONObject) nameEntryObject.get("namerds")).get(Lang.get().name());
                        Object simpleObj = ((JSONObject) nameEntryObject.get("simplenamerds")).get(Lang.get().name());
                        String nameRd = "";
                        if (nameObj != null){
                            nameRd = nameObj.toString();
                        }
                        String nameEffDate = (String) nameEntryObject.get("nameeffdate");
                        String nameExpDate = (String) nameEntryObject.get("nameexpdate");

                        excelName.append(nameRd);
                        excelName.append("|");
                        excelName.append(simpleObj);
                        excelName.append("|");
                        if (StringUtils.isNotEmpty(nameEffDate)) {
                            excelName.append(nameEffDate.split(" ")[0]);
                            excelName.append("|");
                        }
                        if (StringUtils.isNotEmpty(nameExpDate)) {
                            excelName.append(nameExpDate.split(" ")[0]);
                        }
                        excelName.append(";\n");
                    });
                }
                jsonObject.put("namechangerds", excelName.toString());
            }
            // 币别变更表单取得导入的format的日期
            JSONArray currencyChangeRdsEntryArr = (JSONArray) jsonObject.get("currencychangerds");
            // Each currency change becomes "number|eff|exp;". The currency number and its
            // separator are written only when present.
            if(!"[]".equals(jsonObject.get("currencychangerds").toString())) {
                StringBuilder excelCurr = new StringBuilder();
                if (currencyChangeRdsEntryArr != null && currencyChangeRdsEntryArr.size() != 0) {
                    currencyChangeRdsEntryArr.forEach(Entry -> {
                        JSONObject currencyEntryObject = (JSONObject) Entry;
                        if( currencyEntryObject.size() == 0) {
                            return;
                        }
                        String currEffDate = (String) currencyEntryObject.get("currencyeffdate");
                        String currExpDate = (String) currencyEntryObject.get("currencyexpdate");
                        String currency = "";
                        if (currencyEntryObject.get("currencyrds") != null) {
                            currency = ((JSONObject) currencyEntryObject.get("currencyrds")).getString("number");
                            if (StringUtils.isNotEmpty(currency)) {
                                excelCurr.append(currency);
                                excelCurr.append("|");
                            }
                        }

                        if (StringUtils.isNotEmpty(currEffDate)) {
                            excelCurr.append(currEffDate.split(" ")[0]);
                            excelCurr.append("|");
                        }

                        if (StringUtils.isNotEmpty(currExpDate)) {
                            excelCurr.append(currExpDate.split(" ")[0]);
                        }
                        excelCurr.append(";\n");
                    });
                }
                jsonObject.put("currencychangerds", excelCurr.toString());
            }
        }

        String idString = jsonObject.getString("id");
        String strings = idPropertyMap.get(Long.valueOf(idString));
        // Splits the stored "prop:value;" text back into pairs, and each pair is written to its
        // own defined-property column.
        Map<String, String> definedProps = ExportUtil.convertMultiKeyValuePairString(strings);
        if (MapUtils.isNotEmpty(definedProps)) {
            definedProps.forEach((key, value) -> {
                String newColName = ExportUtil.buildDefinedPropertyColumnName(key);
                jsonObject.put(newColName, value);
            });
        }
        Integer storagetype = jsonObject.getInteger("storagetype");
        // For storagetype 3, the currency-scale lookup uses the id from copyfrom. If that id
        // cannot be read as a Long, the member's own id is used.
        if(storagetype != null && 3 == storagetype) {
            Map<String,Object> tempMap = (Map<String,Object>) jsonObject.get("copyfrom");
            try {
                idString = Long.toString((Long) tempMap.get("id"));
            } catch (Exception e) {
                idString = jsonObject.getString("id");
            }
        }
        if (idCurrencyScaleMap.containsKey(Long.valueOf(idString))) {
            String currencyScale = idCurrencyScaleMap.get(Long.valueOf(idString));
            if (currencyScale != null) {
                jsonObject.put("scaletext", currencyScale);
            }
        }
        // Security classes are keyed by the permission member. Shared members therefore look up
        // the member they copy from, whether copyfrom is a loaded object or a raw id.
        if (id2permClass != null) {
            Long memberId = dyn.getLong("id");
            if (StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype"))) {
                // 对于共享成员，应该获取权限成员作为权限信息
                Object copyfrom = dyn.get("copyfrom");
                if (copyfrom instanceof DynamicObject) {
                    memberId = ((DynamicObject) copyfrom).getLong("id");
                } else {
                    memberId = (Long) copyfrom;
                }
            }
            DynamicObject permClass = id2permClass.get(memberId);
            if (permClass != null) {
                // 安全等级:外键
                jsonObject.put("sectoryclass", permClass.getString("number"));
            }
        }
        if (allRuleStrByMembers != null && !allRuleStrByMembers.isEmpty()) {
            // Shield rules are keyed by member number, as built by
            // getThisDimensionMemberShieldDim.
            String rule = allRuleStrByMembers.get(dyn.getString("number"));
            if (rule != null) {
                jsonObject.put("shielddim", rule);
            }
        }
        return jsonObject;
    }

    /**
     * Joins the range strings of each non-null dm_val element and removes the final character of
     * the joined text. With no elements it returns null, and that null is put into the column.
     */
    private String getCombination(JSONArray dmvalJsom) {
        StringBuilder strBu = new StringBuilder();
        dmvalJsom.forEach(o -> {
            if (o!=null) {
                JSONObject dObject = (JSONObject) o;
                String number = (String) dObject.get("number");
                String scope = (String) dObject.get("scope");
                strBu.append(ExportUtil.creatRangeStr(number, scope));
            }
        });
        return strBu.length() == 0 ? null: strBu.substring(0, strBu.length() - 1);
    }

    /**
     * 匹配 效期日期
     * @param data
     * @return
     */
    private Date getMatchEffDate(DynamicObject data) {
        // Parsing uses only the leading yyyy-MM-dd, and DateFormat.parse ignores any trailing time
        // text. A missing date becomes the current time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date sEffData;
        try {
            sEffData = data.getString("effdate") == null? new Date(): format.parse(data.getString("effdate"));
        } catch (ParseException e) {
            // A date that cannot be parsed aborts the export with a business exception that
            // carries the parse message.
            throw new KDBizException(e.getMessage());
        }

        if (!sExtendData.equals("bcm_entitymembertree")) {
            return sEffData;
        }
        if (data.getDynamicObjectCollection("bizchangerds") == null || data.getDynamicObjectCollection("bizchangerds").isEmpty()) {
            return sEffData;
        }

        // Each iteration assigns either a parsed date or the current time, never null, so the
        // first business change record always decides the result.
        for (DynamicObject bizchangerd : data.getDynamicObjectCollection("bizchangerds")) {
            try {
                sEffData = bizchangerd.getString("bizeffdate") == null? new Date(): format.parse(bizchangerd.getString("bizeffdate"));
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }

            if (sEffData != null) {
                return sEffData;
            }
        }
        return sEffData;
    }

    /**
     * 获取每个维度成员的安全等级
     * @param modelId
     * @param entityName
     * @return Map<成员id, 安全等级成员>
     */
    private Map<Long, DynamicObject> getThisDimensionMemberPermClass(long modelId, String entityName) {

        // Period and fiscal-year dimensions carry no security classes, so an empty map is returned
        // and no sectoryclass column is filled.
        if ("bcm_periodmembertree".equalsIgnoreCase(entityName) || "bcm_fymembertree".equalsIgnoreCase(entityName)) {
            return new HashMap<>(16);
        }
        DynamicObject[] allMemberPermClass = PermClassEntityHelper.getTotalDimensionPermissionClass(modelId, entityName);
        Map<Long, DynamicObject> memberId2permClass = new HashMap<>(16);
        for (DynamicObject memberPermClass : allMemberPermClass) {
            // Keys are member ids (entityid), and values are security-class objects whose number
            // is exported.
            memberId2permClass.put(memberPermClass.getLong("entityid"), memberPermClass.getDynamicObject("permclass"));
        }
        return memberId2permClass;
    }

    private Map<String, String> getThisDimensionMemberShieldDim(long modelId, long dimensionId, String entityName
            , List<Long> memIds) {

        // Reads the dimension's member nodes from the member cache, by dimension number and model
        // number.
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(DimEntityNumEnum.getNumberByEntieyNum(entityName),
                MemberReader.findModelNumberById(modelId));

        //若维度不是往来维度，过滤共享成员
        if (!"bcm_icmembertree".equals(entityName)) {
            // Shared members are dropped for every dimension except the intercompany one
            // (bcm_icmembertree), so shared members there also get shield rules.
            nodes = nodes.stream().filter(m -> m.getStorageType() != StorageTypeEnum.SHARE).collect(Collectors.toSet());
        }
        if (nodes.isEmpty()) {
            return null;
        }

        Set<Long> allMemberIds = new HashSet<>(nodes.size());
        Map<Long, String> id2Nums = new HashMap<>(16);
        Set<Long> memIdsSet = new HashSet<>(memIds);
        // Only nodes whose id is among the exported ids are kept.
        nodes.stream().filter(x-> memIdsSet.contains(x.getId())).forEach(node -> {
            allMemberIds.add(node.getId());
            id2Nums.put(node.getId(), node.getNumber());
        });
        //获取维度下所有成员的屏蔽信息[成员id，屏蔽字符串]
        Map<Long, String> ruleStrByMemList = ShieldRuleBulider.getRuleStrByMemList(modelId, dimensionId, allMemberIds);

        Map<String, String> num2Rules = new HashMap<>(16);
        // Rules are re-keyed from member id to member number. If two ids share a number, the later
        // one replaces the earlier one.
        ruleStrByMemList.forEach((k, v) -> num2Rules.put(id2Nums.get(k), v));
        return num2Rules;
    }

    /**
     * 获取模型的会计精度
     * @param entityName
     * @param modelId
     * @return
     */
    private Map<String, Integer> getAccountScale(String entityName, long modelId) {
        // 仅科目维度取会计精度
        if ("bcm_accountmembertree".equalsIgnoreCase(entityName)) {
            // Only the account dimension has account scales. Other dimensions get an empty map, so
            // no accountscale column is filled.
            return CurrencyScaleHandler.getAccountScale(modelId);
        }
        return new HashMap<>(16);
    }

    /**
     * 获取查询的字段
     * @param extendData
     * @param format
     * @param schemeId
     * @return
     */
    private String getSelectedFields(String extendData, ExportWriterFormat format, String schemeId) {
        // copyfrom is always queried, because shared-member handling in getJsonObject reads it.
        // dseq is always queried for the sort order.
        String selectFields = String.join(",", format.fields) + ",copyfrom,dseq";
        if ("bcm_accountmembertree".equals(extendData) && !selectFields.isEmpty()) {
            // Adds the account part and the related-dimension and business-change entries that
            // getJsonObject flattens.
            selectFields = selectFields + ", accountpart, dm_entry, dm_val, dm_dim, dm_entry.seq, bizchangerds, bizchangerds.bizeffdate, bizchangerds.bizexpdate";

        } else if ("bcm_entitymembertree".equals(extendData) && !selectFields.isEmpty()) {
            // Adds the entity part and the business, name and currency change entries that
            // getJsonObject flattens.
            selectFields = selectFields + ",entitypart,bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate" +
                    ",bizchangerds.bizexpdate,namechangerds,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate,currencychangerds,currencychangerds.currencyrds,currencychangerds.currencyrds.number," +
                    "currencychangerds.currencyeffdate,currencychangerds.currencyexpdate";

            // When a scheme is chosen, cslscheme is needed so that getJsonObject can export the
            // scheme's parent group.
            if (schemeId != null && !selectFields.contains("cslscheme")) {
                selectFields = selectFields + ",cslscheme ";
            }

        } else if ("bcm_currencymembertree".equals(extendData) && !selectFields.isEmpty()) {
            // parent is added for these dimensions because setExportProperties drops any row whose
            // parent is not loaded.
            selectFields = selectFields + ",parent";
        }else if ("bcm_periodmembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields = selectFields + ",parent";
        }else if ("bcm_fymembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields = selectFields + ",parent";
        } else if ("bcm_scenemembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields = selectFields + ",parent";
        }

        return selectFields;
    }

    /**
     * 获取的数据库的成员
     * @param modelId
     * @param dimId
     * @param entityName
     * @param schemeId
     * @param memIds
     * @return
     */
    private List<Long> getMemberIds(Long modelId, Long dimId, String entityName, String schemeId, List<Long> memIds) {
        // Used only for the scheme query, kept apart from filter so that no member conditions leak
        // into it.
        QFilter filterModel = new QFilter("model", "=", modelId);

        QFilter filter = new QFilter("model", "=", modelId);
        // 获取当前模型下的所有该维度的成员
        if (CollectionUtils.isEmpty(memIds)) {
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("dimension", "=", dimId));
            if ("bcm_entitymembertree".equals(entityName)) {
                // Entity members flagged isexchangerate are excluded.
                filter.and(new QFilter("isexchangerate", "=", false));
                if (StringUtils.isNotEmpty(schemeId)) {
                    QFilter qf = new QFilter("id", "=", LongUtil.toLong(schemeId));
                    DynamicObject schemeRoot = QueryServiceHelper.queryOne("bcm_cslscheme", "longnumber", qf.toArray());
                    // This selects the chosen consolidation scheme and every scheme below it, by
                    // following parent links among the long-number prefix matches. It assumes the
                    // scheme id exists, otherwise schemeRoot is null.
                    QFilter cslFilter = new QFilter("longnumber", "like", schemeRoot.getString("longnumber") + '%');
                    // Loads every scheme whose long number starts with the chosen root's.
                    DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_cslscheme", "id,parent", new QFilter[]{cslFilter, filterModel});
                    List<Long> schemeIds = new ArrayList<>();
                    schemeIds.add(LongUtil.toLong(schemeId));
                    // The list grows while it is walked, so each newly added scheme is visited as
                    // a parent in turn. For root 10, child 11 and grandchild 12, the result is
                    // [10, 11, 12, 10].
                    for (int i = 0; i < schemeIds.size(); i++) {
                        long pid = schemeIds.get(i);
                        schemes.stream().filter(x -> x.getLong("parent") == pid).forEach(x -> schemeIds.add(x.getLong("id")));
                    }
                    // 增加本身
                    schemeIds.add(LongUtil.toLong(schemeId));
                    // 增加Entity这个结构性成员
                    filter.and(new QFilter("cslscheme", "in", schemeIds).or(new QFilter("number", "=", "Entity")));
                }

            }
            // The result keeps the order returned by the query.
            memIds = QueryServiceHelper.query(entityName, "id", filter.toArray()).stream().map(x -> x.getLong("id"))
                    .collect(Collectors.toList());
        }
        return memIds;
    }
}
