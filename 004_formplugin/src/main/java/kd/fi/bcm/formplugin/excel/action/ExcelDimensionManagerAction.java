/*
 * Serves dimension metadata and member data to an Excel client, reading every input from the param
 * map kept by AbstractExcelAction. getDimProperties and getMemberDataByFieldLazy both resolve the
 * dimension by model id and number, first in bcm_dimension and then in bcm_dimension_ext, which
 * always maps to the bcm_structofextend member entity. getDimProperties then describes each
 * property of that member entity as a DimMetaField. getMemberDataByFieldLazy loads member rows one
 * tree slice at a time and flattens each row to a map of plain values. getMemberIdByRange uses
 * capitalised keys ("ModelId", "Members") and collects the member ids matched by MembRangeItem
 * ranges.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ComboItem;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ExcelDimensionManagerAction extends AbstractExcelAction {

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    public ExcelDimensionManagerAction(Map<String, Object> param) {
        super(param);
    }

    public List<DimMetaField> getDimProperties() {

        // Both modelId and dimensionNumber must be present in param; the number is read with
        // toString, so a missing key stops the call here.
        long modelId = LongUtil.toLong(param.get("modelId"));
        String dimensionNumber = param.get("dimensionNumber").toString();
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, modelId));
        qFilters.add(new QFilter("number", QCP.equals, dimensionNumber));
        // A regular dimension supplies its own member entity name in membermodel.
        DynamicObject dimData = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel,issysdimension", qFilters.toArray(new QFilter[]{}));
        String memberModel = "";
        if (null != dimData) {
            memberModel = dimData.getString("membermodel");
        } else {
            // A dimension absent from bcm_dimension is looked up as an extended dimension, whose
            // members always live in bcm_structofextend.
            dimData = QueryServiceHelper.queryOne("bcm_dimension_ext", "id", qFilters.toArray(new QFilter[]{}));
            if (null != dimData) {
                memberModel = "bcm_structofextend";
            }
        }

        // An unknown dimension, or one with an empty membermodel, yields an empty list instead of
        // failing on metadata lookup.
        if (StringUtil.isEmptyString(memberModel))
            return new ArrayList<>();

        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memberModel);

        // The show list comes from DimShowPropertyEnum for app "cm" plus the extra fields that
        // getProperties appends; only listed fields become visible.
        List<String> showField = this.getProperties(memberModel, "cm");

        List<DimMetaField> result = new ArrayList<>();
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            DimMetaField field = new DimMetaField();
            // Falls back to the internal property name when the property has no display name.
            if (null == p.getDisplayName())
                field.setDisplayName(p.getName());
            else
                field.setDisplayName(p.getDisplayName().getLocaleValue());

            // The sequence is the field's position in the show list. When "parent" is visible only
            // through "parent.name", indexOf("parent") returns -1 unless "parent" is itself
            // listed, so that field gets sequence -1.
            if (showField.contains(p.getName()) || (showField.contains("parent.name") && p.getName().equals("parent"))) {//如果包含上级成员
                field.setVisible(true);
                int index = showField.indexOf(p.getName());
                field.setSequ(index);
            }
            field.setName(p.getName());
            field.setEnableNull(p.isEnableNull());
            field.setReadonly(p.getReadOnly());

            // For basedata fields the client receives the property used to display the referenced
            // record.
            if (p instanceof BasedataProp) {
                field.setDisplayProp(((BasedataProp) p).getDisplayProp());
            }
            // Combo options are copied as localized text and stored value pairs, so the client can
            // render the dropdown without metadata access.
            if (p instanceof ComboProp) {
                List<ComboItem> items = new ArrayList<>();
                ((ComboProp) p).getComboItems().forEach(x -> {
                    ComboItem item = new ComboItem();
                    item.setText(x.getName().getLocaleValue());
                    item.setValue(x.getValue());
                    items.add(item);
                });
                field.setComboItems(items);
            }
            // Every property of the member entity is returned, visible or not; fields outside the
            // show list keep the DimMetaField defaults for visibility and sequence.
            result.add(field);
        }

        return result;
    }


    /**
     * Lazy tree loading: without parentId it returns members of levels 1 and 2; with parentId it
     * returns the slice chosen by expandLevel. Each row maps each requested field to a
     * display-ready value.
     */
    public List<Map<String, Object>> getMemberDataByFieldLazy() {

        long modelId = LongUtil.toLong(param.get("modelId"));
        String dimensionNumber = param.get("dimensionNumber").toString();
        List<String> fields = new ArrayList<>();
        // queryFields is optional and is cast unchecked to a list of field names.
        if (param.containsKey("queryFields"))
            fields.addAll((List<String>) param.get("queryFields"));

        //开始查询成员数据
        //维度过滤
        List<QFilter> qFiltersDim = new ArrayList<>(2);
        qFiltersDim.add(new QFilter("model_id", QCP.equals, modelId));
        qFiltersDim.add(new QFilter("number", QCP.equals, dimensionNumber));
        DynamicObject dimData = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel,issysdimension", qFiltersDim.toArray(new QFilter[]{}));
        long DimensionId = 0L;
        String memberModel = "";
        if (null != dimData) {
            DimensionId = dimData.getLong("id");
            memberModel = dimData.getString("membermodel");
        } else {
            dimData = QueryServiceHelper.queryOne("bcm_dimension_ext", "id", qFiltersDim.toArray(new QFilter[]{}));
            if (null != dimData) {
                DimensionId = dimData.getLong("id");
                memberModel = "bcm_structofextend";
            }
        }

        // An id of 0 means neither dimension table had a match, so there is nothing to query.
        if (0L == DimensionId)
            return new ArrayList<>();

        List<QFilter> qFiltersMember = new ArrayList<>();
        qFiltersMember.add(new QFilter("model_id", QCP.equals, modelId));
        QFilter qcd = new QFilter("dimension", QCP.equals, DimensionId);
        qFiltersMember.add(qcd);

        // For the entity dimension with a schemeId supplied, members are restricted to that
        // scheme; other dimensions ignore schemeId.
        if (param.containsKey("schemeId") && dimensionNumber.equals(PresetConstant.ENTITY_DIM)) {
            //只拿本方案下的实体成员
            qFiltersMember.add(new QFilter("cslscheme.id", QCP.equals, LongUtil.toLong(param.get("schemeId"))));
        }

        // Members whose status is "A" are always excluded.
        qFiltersMember.add(new QFilter("status", QCP.not_equals, "A"));

        //选取上级成员
        if (param.containsKey("parentId")) {
            long parentId = LongUtil.toLong(param.get("parentId"));
            String longNumber = param.get("longNumber").toString();
            // When parentId is given, longNumber and an Integer expandLevel must also be present;
            // the cast unboxes expandLevel, so a null or non-Integer value fails here.
            switch ((int) param.get("expandLevel")) {

                // Level 1 returns direct children only, matched by parent id rather than by long
                // number.
                case 1: //只展开下级
                    qFiltersMember.add(new QFilter("parent.id", QCP.equals, parentId));
                    break;
                case 2: //层次展开所有子成员
                    // The prefix match includes the level separator, and the parent's own long
                    // number is excluded as well. For example, parent "A!B" matches "A!B!C" and
                    // "A!B!C!D" but not "A!B".
                    qFiltersMember.add(new QFilter("longNumber", QCP.not_equals, longNumber));
                    qFiltersMember.add(new QFilter("longNumber", QCP.like, longNumber + "!%"));
                    break;
                // Level 3 uses the same descendant match as level 2 and then keeps only rows with
                // isLeaf "1". Under "A!B" it returns "A!B!C!D" but not "A!B!C" when C has
                // children.
                case 3:
                    //只展开叶子成员
                    qFiltersMember.add(new QFilter("longNumber", QCP.not_equals, longNumber));
                    qFiltersMember.add(new QFilter("longNumber", QCP.like, longNumber + "!%"));
                    qFiltersMember.add(new QFilter("isLeaf", QCP.equals, "1"));
                    break;
                default:
                    //如果没有层次，默认展开下级
                    qFiltersMember.add(new QFilter("parent.id", QCP.equals, parentId));
                    break;
            }
        } else {
            //只取第一、二层成员
            qFiltersMember.add(new QFilter("level", QCP.in, Arrays.asList(1, 2)));
        }

        // With no requested fields, every property of the member entity is selected and returned.
        if (fields.isEmpty()) {
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memberModel);
            dataEntityType.getProperties().forEach(x -> fields.add(x.getName()));
        }

        // Duplicate field names are removed only from the select list. The loop below still walks
        // the original list, so a duplicate simply writes the same key twice. Rows come back in
        // descending id order.
        DynamicObjectCollection memberData = QueryServiceHelper.query(this.getClass().getName(), memberModel, String.join(",", fields.stream().distinct().collect(Collectors.toList())), qFiltersMember.toArray(new QFilter[]{}), "id desc");

        List<Map<String, Object>> result = new ArrayList<>(10);
        for (DynamicObject dyobj : memberData) {
            Map<String, Object> map = new HashMap<>();
            for (String field : fields) {
                Object valueObj = dyobj.get(field);
                // Referenced records become the localized value of the referenced entity's name
                // property. If that value is empty, the raw name string is used instead; if there
                // is no name property, the value is an empty string.
                if (valueObj instanceof DynamicObject) { //判断一下是否是基础资料类型
                    IDataEntityType entityType = ((DynamicObject) dyobj.get(field)).getDataEntityType();
                    if (entityType instanceof RefEntityType) {//如果是基础资料
                        String nameProperty = ((RefEntityType) entityType).getNameProperty();//获取基础资料的可用名称
                        if (null != nameProperty && !"".equals(nameProperty)) {
                            String translater = ((DynamicObject) valueObj).getLocaleString(nameProperty).getLocaleValue();
                            if (StringUtils.isEmpty(translater)) {
                                translater = ((DynamicObject) valueObj).getString(nameProperty);
                            }
                            map.put(field, translater);
                        } else {
                            map.put(field, "");
                        }
                    } else if (valueObj instanceof OrmLocaleValue) {
                        if (StringUtils.isEmpty(((OrmLocaleValue) valueObj).getLocaleValue())) {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue_zh_CN());
                        } else {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue());
                        }
                    } else {
                        map.put(field, "");
                    }
                } else if (valueObj instanceof OrmLocaleValue) {
                    if (StringUtils.isEmpty(((OrmLocaleValue) valueObj).getLocaleValue())) {
                        map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue_zh_CN());
                    } else {
                        map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue());
                    }
                } else if (valueObj instanceof DynamicObjectCollection) {
                    map.put(field, "");
                } else {
                    map.put(field, dyobj.get(field));
                }
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Builds the visible-field list for a member entity. It starts from the enum's show list, adds
     * "cycle" only when the enum constant's lowercased name equals the DataType dimension number
     * ignoring case, and then always appends memberid, longnumber, nodetype, creator and
     * createtime.
     */
    private List<String> getProperties(String memberentityid, String appId) {
        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(memberentityid, appId);
        List<String> properties = new ArrayList<>(Arrays.asList(showpro.getShowlist()));
        if (SysDimensionEnum.DataType.getNumber().equalsIgnoreCase(showpro.name().toLowerCase(Locale.ENGLISH))) {
            properties.add("cycle");
        }
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;
    }

    /**
     * 按编码范围过滤判断
     */
    public List<Long> getMemberIdByRange() {
        //返回满足条件的成员ID列表
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long dimId = LongUtil.toLong(param.get("DimensionId"));
        long schemeId = LongUtil.toLong(param.get("SchemeId"));
        // IsProperty is unboxed directly, so it must be present as a Boolean.
        boolean isProperty = (Boolean) param.get("IsProperty");
        List<Map<String, Object>> members = (List<Map<String, Object>>) param.get("Members");
        if (members == null || members.isEmpty())
            return new ArrayList<>(0);

        // The member entity name is derived from the model number and dimension number, resolved
        // through MemberReader caches.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNumber = MemberReader.getDimensionNumById(dimId);
        String entityNumber = MemberReader.getEntityNumberByDim(modelNumber, dimNumber);
        List<Long> results = new ArrayList<>(6);
        for (Map<String, Object> member : members) {
            long memId = LongUtil.toLong(member.get("MemberId"));
            String memNumber = StringUtils.getStringValue(member.get("MemberNumber"));
            // Range must be numeric text or a number; anything else throws NumberFormatException
            // from parseInt.
            int range = Integer.parseInt(StringUtils.getStringValue(member.get("Range")));

            MembRangeItem item = new MembRangeItem(entityNumber, memId, memNumber, range, isProperty, modelId);
            // A scheme restriction applies only to entity-tree members and only for a positive
            // schemeId.
            if ("bcm_entitymembertree".equals(entityNumber) && schemeId > 0) {
                item.setSchemeId(schemeId);
            }

            // Each member matched by this item's range adds its id to the shared results list.
            item.matchItems(i -> results.add(i.getId()));
        }

        // Overlapping ranges can match the same member several times. distinct keeps one copy of
        // each id in first-seen order.
        return results.stream().distinct().collect(Collectors.toList());
    }

}
