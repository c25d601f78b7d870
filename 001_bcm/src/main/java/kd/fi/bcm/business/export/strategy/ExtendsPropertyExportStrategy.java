/*
 * Exports the members of one dimension entity of a model to an xlsx workbook, with columns taken
 * from an export template. export resolves the dimension, writes the header through ExportUtil,
 * loads members whose status is "C", and has setDynValue fill exportList in tree order. It then
 * builds lookup maps keyed by member id: defined-property text, permission strings, permission
 * classes, share-to-storage ids and range combinations. getJsonObject merges these into one JSON
 * object per member, which becomes one sheet row. exportList and dimMetaNumber are set during
 * export and read by the later steps.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.helper.UserDefinedDimShortNumAndFieldMapCache;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.StorageTypeEnum;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExtendsPropertyExportStrategy implements IExport {
    protected static final Log LOG = LogFactory.getLog(ExtendsPropertyExportStrategy.class);
    /**
     * Entity name of the export in progress, copied from the entityName argument; the per-row
     * enumitem check compares it against fixed member-tree entity names.
     */
    private String dimMetaNumber;
    /**
     * Members that will be written, in row order. setDynValue fills it, and it is only ever added
     * to.
     */
    private List<DynamicObject> exportList = new ArrayList<>(10);
    /**
     * Localized prefix that ExportUtil.genFullFileName puts in front of the generated file name.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business", new Object[0]);

    /**
     * Builds and writes the workbook, and returns whatever ExportUtil.writeFile returns for it. It
     * returns null when the template yields no writer format.
     */
    @Override
    public String export(String routeAppId, long template, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        Long modelId = (Long) outputParams.get("modelId");
        String userDimId = outputParams.get("userDimId") == null ? null : outputParams.get("userDimId").toString();
        Object selectData = outputParams.get("selectData");
        // selectData is cast unchecked to a list of member ids. An absent value becomes an empty
        // list, which means exporting the whole dimension rather than a selection.
        List<Long> selectedIds = selectData == null ? new ArrayList<>() : (List) selectData;
        LOG.info(String.format("export_by_template: modelId=%s, userDimId=%s", modelId, userDimId));
        dimMetaNumber = entityName;
        long exportDimensionId = 0;
        // An explicit userDimId wins. Otherwise any one member of the model supplies its dimension
        // id. If the model has no members, the id stays 0.
        if (StringUtils.isNotEmpty(userDimId)) {
            exportDimensionId = Long.parseLong(userDimId);
        } else {
            DynamicObject sampleMemberInfo = QueryServiceHelper.queryOne(entityName, "dimension.id dimensionid", new QFilter("model", "=",
                    modelId).toArray());
            if (Objects.nonNull(sampleMemberInfo)) {
                exportDimensionId = sampleMemberInfo.getLong("dimensionid");
            }
        }

        // 创建Workbook，生成空sheet
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);

        // The streaming workbook keeps a window of 50000 rows in memory and flushes older rows to
        // temp files, which are compressed here.
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);

        // 根据引出模板生成对应字段的列头
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadCustomized(wb, sheet, styles, routeAppId, formId, template, dimMetaNumber, modelId, exportDimensionId);
        // A null format means no header could be built from the template, so no file is produced.
        if (format == null) {
            return null;
        }
        // rowIndex is incremented before each write, so the first member lands at row index 4.
        int rowIndex = 3;
        QFilter filterModel = new QFilter("model", "=", modelId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        // With an explicit dimension id, members are also limited to that dimension inside the
        // model filter.
        if (StringUtils.isNotEmpty(userDimId)) {
            QFilter dimQf = new QFilter("dimension", "=", Long.parseLong(userDimId));
            filterModel.and(dimQf);
        }
        QFilter[] qFilter = {filterModel, statusFilter};
        // copyfrom is needed by getJsonObject to resolve shared members, and dseq is needed for
        // the sort order below.
        String selectFields = String.join(",", format.fields) + ",copyfrom,dseq";
        DynamicObject[] arrSeq;
        // A non-empty selection replaces the whole filter array with an id-in filter, so the
        // model, dimension and status filters no longer apply to selected members.
        if (!selectedIds.isEmpty()) {
            QFilter qF = new QFilter("id", "in", selectedIds);
            qFilter = new QFilter[]{qF};
            // 按照维度成员的层级+序号排序
            arrSeq = BusinessDataServiceHelper.load(dimMetaNumber, selectFields, qFilter, " level,dseq");
        } else {
            // 按照父成员+序号排序
            arrSeq = BusinessDataServiceHelper.load(dimMetaNumber, selectFields, qFilter, " parent.id,dseq");
        }

        LOG.info(String.format("export_by_template: exportDimensionId=%s, arrSeq size=%s", exportDimensionId, arrSeq.length));

        // 收集待引出的维度成员
        setDynValue(arrSeq);

        LOG.info(String.format("export_by_template: init exportList size =%s", exportList.size()));
        // These ids drive the custom-property query and the range-combination lookup below.
        List<Long> ids = exportList.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

        // Shared members are matched to storage members that share their number, but only within
        // exportList.
        Map<Long, Long> shareIdToStorageIdMap = getShareToStorageId(exportList);

        // 获取这个维度自定义属性的值

        long dimensionId = 0;
        // The dimension is read from the first collected member when the entity has a dimension
        // property. Otherwise it stays 0, and getId2CustomPropertyMap then skips its dimension
        // filter.
        if (!exportList.isEmpty()) {
            DynamicObject dynamicObject = exportList.get(0);
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            if (properties.containsKey("dimension")) {
                dimensionId = dynamicObject.getLong("dimension_id");
            }
        }

        Map<Long, String> idPropertyMap = getId2CustomPropertyMap(dimMetaNumber, ids, modelId, dimensionId);
        // 获取维度成员对应的权限
        Map<Long, String> idPermMap = getIdPermMap(dimMetaNumber, modelId);

        String fileName = ExportUtil.genFullFileName(template, dimMetaNumber, exportPrefix);

        // 根据模型ID、维度编码，获取所有维度成员对应的权限类别
        Map<Long, DynamicObject> id2permClass = getThisDimensionMemberPermClass(modelId, dimMetaNumber);
        //批量查询所有维度成员id对应的关联信息
        Map<Long, MultiF7Results> multiF7ValueByExtMemIds = ExtDataUtil.getMultiF7ValueByExtMemIds(ids, modelId);

        // 往sheet中写入数据
        for (DynamicObject dyn : exportList) {
            JSONObject jsonObject = getJsonObject(idPropertyMap, idPermMap, dyn, id2permClass, shareIdToStorageIdMap, multiF7ValueByExtMemIds);

            // The result depends only on dimMetaNumber and the format, yet it is re-evaluated for
            // every row. When true, it points the enumitem column at the "name" key that
            // getJsonObject fills in.
            boolean flag = ("bcm_accountmembertree".equals(dimMetaNumber) || "bcm_changetypemembertree".equals(dimMetaNumber)
                    || "bcm_userdefinedmembertree".equals(dimMetaNumber) || "bcm_scenemembertree".equals(dimMetaNumber)
                    || "bcm_structofextend".equals(dimMetaNumber)) && format.properties.containsKey("enumitem");
            if (flag) {
                ((Map) format.properties.get("enumitem")).put("DataKey", "name");
            }
            rowIndex++;
            ExportWriter.writeData(wb, sheet, styles, jsonObject, rowIndex, format, false, fileName, false);
        }

        // Post-processing of the sheet, the static short-number cache clear, and file writing
        // happen once, after every row is in the sheet.
        ExportUtil.postWriteSheet(wb, sheet);

        UserDefinedDimShortNumAndFieldMapCache.clear();

        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * This overload does no work and always returns null.
     */
    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }

    /**
     * 能构建成树时按深度优先顺序收集有父成员的维度成员，否则按原顺序收集
     *
     * @param dynamicObjects /
     */
    private void setDynValue(DynamicObject[] dynamicObjects) {
        // An empty array leaves exportList unchanged. When the members cannot form a tree, the
        // load order is kept. In both cases, members without a parent are dropped.
        if (dynamicObjects.length > 0) {
            DimensionTree<String, DynamicObject> tree = DimensionTree.createTreeFromDyn(dynamicObjects);
            if (tree != null) {
                tree.dfs(t -> {
                    DynamicObject data = t.getData();
                    setExportProperties(data);
                });
            } else {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    setExportProperties(dynamicObject);
                }
            }
        }
    }

    /**
     * Adds only members that have a parent, so top-level members never reach the sheet.
     */
    private void setExportProperties(DynamicObject data) {
        if (data.getDynamicObject("parent") != null) {
            exportList.add(data);
        }
    }

    /**
     * Builds, per member id, a string of "propertyNumber:valueNumber;" pairs. For example, two
     * filled properties give "color:red;size:big;". First, every defined-property value of the
     * model (and of the dimension, when non-zero) is cached as id to [property number, value
     * number]. Then the members are queried for id plus each defined-property field.
     */
    private Map<Long, String> getId2CustomPropertyMap(String entityName, Collection<Long> ids, long modelId, long dimensionId) {
        Map<Long, String> result = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        if (dimensionId != 0) {
            QFilter qf1 = new QFilter("dimension", "=", dimensionId);
            qf = qf.and(qf1);
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,propertyid.number pnumber", new QFilter[]{qf});
        Map<Long, String[]> propIdValueMap = new HashMap<>(16);
        for (DynamicObject dc : dcs) {
            String[] data = new String[2];
            data[0] = dc.getString("pnumber");
            data[1] = dc.getString("number");
            propIdValueMap.put(dc.getLong("id"), data);
        }

        List<String> properties = DefinedPropertyUtil.getDefinedProperty(dimensionId);
        String selectFields = "id," + properties.stream().collect(Collectors.joining(","));

        QFilter qfd = new QFilter("id", "in", ids);
        QFilter[] qfsd = {qfd};
        DynamicObjectCollection dcsd = QueryServiceHelper.query(entityName, selectFields, qfsd);

        for (DynamicObject dyn : dcsd) {
            long id = dyn.getLong("id");
            StringBuilder sb = new StringBuilder();
            // Column 0 is id, so the property fields occupy columns 1 to n, in the same order as
            // the properties list.
            for (int propIndex = 1; propIndex <= properties.size(); propIndex++) {
                long propId = dyn.getLong(propIndex);
                // Zero means the property is unset. An id missing from the cache is skipped as
                // well, so such members map to an empty string.
                if (propId != 0) {
                    String[] ss = propIdValueMap.get(propId);
                    if (ss != null) {
                        sb.append(String.format("%s:%s;", ss[0], ss[1]));
                    }
                }
            }
            result.put(id, sb.toString());
        }

        return result;
    }

    /**
     * Builds, per member id, a permission string from bcm_memberperm rows whose membertype equals
     * the entity name. Each row becomes "usertype,usernumber,permission", wrapped according to its
     * range and ending in ';'. For example, rows (U,u1,P) with range "10" and (G,g1,R) with range
     * "20" give "U,u1,P;Child(G,g1,R);". Rows whose range yields nothing are left out.
     */
    private Map<Long, String> getIdPermMap(String extendData, Long modelId) {
        Map<Long, StringBuilder> result = new HashMap<>(16);
        String selects = "member,usertype,users,username,range,permission,users.id,users.number";
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("membertype", "=", extendData);

        DynamicObject[] permObjects = BusinessDataServiceHelper.load("bcm_memberperm", selects, new QFilter[]{filter, filter1});
        for (DynamicObject dyo : permObjects) {
            long member = dyo.getLong("member_id");
            String usertype = dyo.getString("usertype");
            String number = dyo.getString("users.number");
            String permission = dyo.getString("permission");
            StringBuilder tempStr = new StringBuilder();
            tempStr.append(usertype).append(",").append(number).append(",").append(permission);
            tempStr = creatRangeStr(tempStr.toString(), dyo.getString("range"));
            String permStr = tempStr.toString();
            if (permStr.length() > 0) {
                result.computeIfAbsent(member, k -> new StringBuilder()).append(permStr);
            }

        }

        Map<Long, String> permMap = new HashMap<>(16);
        // Drops the last character, which is the trailing ';' of the last entry, so the example
        // above ends in "R)" instead of "R);".
        result.forEach((key, value) -> permMap.put(key, value.length() == 0 ? "" : value.substring(0, value.length() - 1)));
        return permMap;
    }

    /**
     * Maps range codes 10 to 90 onto plain, Child, Ichild, Descendant, Hierarchy, Sibling,
     * Isibling and Base forms. Any other code returns an empty builder, which getIdPermMap then
     * discards.
     */
    private StringBuilder creatRangeStr(String value, String range) {
        StringBuilder result = new StringBuilder();
        switch (range) {
            case "10":
                result.append(value).append(";");
                break;
            case "20":
                result.append("Child(").append(value).append(");");
                break;
            case "30":
                result.append("Ichild(").append(value).append(");");
                break;
            case "40":
                result.append("Descendant(").append(value).append(");");
                break;
            case "50":
                result.append("Hierarchy(").append(value).append(");");
                break;
            case "60":
                result.append("Sibling(").append(value).append(");");
                break;
            case "70":
                result.append("Isibling(").append(value).append(");");
                break;
            case "90":
                result.append("Base(").append(value).append(");");
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Maps each member id (entityid) to its permission class object. When a member appears more
     * than once, the last row wins.
     */
    private Map<Long, DynamicObject> getThisDimensionMemberPermClass(long modelId, String entityName) {

        DynamicObject[] allMemberPermClass = PermClassEntityHelper.getTotalDimensionPermissionClass(modelId, entityName);

        Map<Long, DynamicObject> memberId2permClass = new HashMap<>(16);
        for (DynamicObject memberPermClass : allMemberPermClass) {
            memberId2permClass.put(memberPermClass.getLong("entityid"), memberPermClass.getDynamicObject("permclass"));
        }

        return memberId2permClass;
    }

    private Map<Long, Long> getShareToStorageId(List<DynamicObject> exportList) {
        Map<Long, Long> shareIdToStorageId = new HashMap<>(16);
        // Grouping by number pairs a shared member with its storage member, because both carry the
        // same number.
        Map<String, List<DynamicObject>> sameNumberDys = exportList.stream().collect(Collectors.groupingBy(x -> x.getString("number")));
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : sameNumberDys.entrySet()) {
            List<DynamicObject> sameGroup = stringListEntry.getValue();
            List<DynamicObject> storage = sameGroup.stream().filter(x -> !StorageTypeEnum.SHARE.index.equals(x.getString("storagetype")))
                    .collect(Collectors.toList());
            List<DynamicObject> shares = sameGroup.stream().filter(x -> StorageTypeEnum.SHARE.index.equals(x.getString("storagetype")))
                    .collect(Collectors.toList());
            // Each shared member of a group points to the first non-shared member's id. A group
            // that has only shares, or no shares, contributes nothing.
            if (!shares.isEmpty() && !storage.isEmpty()) {
                Long storageId = storage.get(0).getLong("id");
                for (DynamicObject share : shares) {
                    shareIdToStorageId.put(share.getLong("id"), storageId);
                }
            }
        }
        return shareIdToStorageId;
    }

    /**
     * Turns one member into the JSON row that ExportWriter reads. It starts from the serialized
     * DynamicObject and adds defined-property columns, permissions, the permission class, the
     * enumitem name and the range-combination fields.
     */
    private JSONObject getJsonObject(Map<Long, String> idPropertyMap, Map<Long, String> idPermMap, DynamicObject dyn, Map<Long, DynamicObject> id2permClass,
                                     Map<Long, Long> shareIdToStorageIdMap, Map<Long, MultiF7Results> multiF7ValueByExtMemIds) {
        String jsonText = SerializationUtils.toJsonString(dyn);
        JSONObject jsonObject = (JSONObject) JSON.parse(jsonText);
        String idString = jsonObject.getString("id");

        String strings = idPropertyMap.get(Long.valueOf(idString));
        Map<String, String> definedProps = ExportUtil.convertMultiKeyValuePairString(strings);
        if (MapUtils.isNotEmpty(definedProps)) {//自定义属性
            // Each property becomes its own column, named by
            // ExportUtil.buildDefinedPropertyColumnName, with the property's value as content.
            definedProps.forEach((key, value) -> {
                String newColName = ExportUtil.buildDefinedPropertyColumnName(key);
                jsonObject.put(newColName, value);
            });
        }

        Integer storagetype = jsonObject.getInteger("storagetype");
        // 共享 存储维度对应的 原维度
        if (storagetype != null && 3 == storagetype) {
            Map<String, Object> tempMap = (Map) jsonObject.get("copyfrom");
            try {
                idString = Long.toString((Long) tempMap.get("id"));
            } catch (Exception e) {
                idString = jsonObject.getString("id");
            }
        }

        // 根据维度成员 id 获取权限字符串 memberpermissions
        String permissions = idPermMap.get(Long.valueOf(idString));
        if (permissions != null) {
            jsonObject.put("memberpermissions", permissions);
        }
        // Permission classes resolve a shared member through shareIdToStorageIdMap rather than
        // copyfrom. A share without a matched storage member keeps its own id.
        if (id2permClass != null) {
            Long memberId = dyn.getLong("id");
            // 共享 存储维度对应的 原维度
            if (StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype")) && shareIdToStorageIdMap.size() > 0) {
                if (shareIdToStorageIdMap.get(memberId) != null) {
                    memberId = shareIdToStorageIdMap.get(memberId);
                }
            }
            DynamicObject permClass = id2permClass.get(memberId);
            if (permClass != null) {
                jsonObject.put("permclass", JSON.parse(SerializationUtils.toJsonString(permClass)));
            }
        }
        // enumitem is re-parsed from its serialized form. The name from enumitem.name is added
        // because the enumitem column reads the "name" key.
        JSONObject enumitem = JSONObject.parseObject(jsonObject.getString("enumitem"));
        if (enumitem != null) {
            enumitem.put("name", dyn.getString("enumitem.name"));
            jsonObject.put("enumitem", enumitem);
        }
        // Only members that carry entryentityasso get range-combination columns. Members without
        // any combination are left unchanged.
        String entryentityasso = jsonObject.getString("entryentityasso");
        if (entryentityasso != null) {
            Long id = jsonObject.getLong("id");
            MultiF7Results multiF7Results = multiF7ValueByExtMemIds.get(id);
            String combMember = createCombMember(multiF7Results);
            // A non-empty combination implies multiF7Results is not null, so getDimDy can be read.
            // The referenced dimension's number and name are written as assodimension.
            if (StringUtils.isNotEmpty(combMember)) {
                //成员范围组合字段
                jsonObject.put("assomember", combMember);
                //被参照维度信息
                DynamicObject dimDy = multiF7Results.getDimDy();
                Map<String, Object> map = new HashMap<>(16);
                map.put("number", dimDy.getString("number"));
                map.put("name", dimDy.getString("name"));
                jsonObject.put("assodimension", new JSONObject(map));
            }
        }
        return jsonObject;
    }


    /**
     * @param multiF7Results 范围组合
     * @return /
     */
    private String createCombMember(MultiF7Results multiF7Results) {
        // Returns null when there is no result or the list is empty. Otherwise it concatenates
        // ExportUtil.creatRangeStr(number, scope) for each entry, in list order, with scope passed
        // as its decimal string.
        if (multiF7Results == null) {
            return null;
        }
        List<MultiF7Result> list = multiF7Results.getList();
        // 没有范围组合时不生成
        if (list.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        list.forEach(ele -> {
            int scope = ele.getScope();
            String number = ele.getNumber();
            sb.append(ExportUtil.creatRangeStr(number, String.valueOf(scope)));
        });
        return sb.toString();
    }
}
