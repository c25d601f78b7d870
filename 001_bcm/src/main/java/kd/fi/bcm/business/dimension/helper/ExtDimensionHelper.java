package kd.fi.bcm.business.dimension.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MetricDatatypeEnum;

/**
 * Reads extension dimension members (bcm_structofextend).
 */
public class ExtDimensionHelper {

    private ExtDimensionHelper() {
    }

    /**
     * The numeric fields among the given extension fields of the group, with their exchange type
     * (an ExchangeEnum index).
     */
    public static Map<String, String> getExtMemberForNumberType(Long modelId, String groupNumber, Set<String> fields) {
        // Only NUMBER fields match, so a requested field that is not numeric or not in the group
        // is absent from the map.
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("parent.number", "=", groupNumber))
                .and(new QFilter("number", "in", fields))
                .and(new QFilter("datatype", "=", MetricDatatypeEnum.NUMBER.index));
        Map<String, String> result = new HashMap<>(fields.size());
        for (DynamicObject member : QueryServiceHelper.query("bcm_structofextend", "number,ratetype", filter.toArray())) {
            result.put(member.getString("number"), member.getString("ratetype"));
        }
        return result;
    }

    /**
     * Number -> row (number, datatype) of the given extension fields of the group that exist.
     */
    public static Map<String, DynamicObject> getExtMemberByNumbers(Long modelId, String groupNumber, List<String> numbers) {
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("parent.number", "=", groupNumber))
                .and(new QFilter("number", "in", numbers));
        Map<String, DynamicObject> result = new HashMap<>(numbers.size());
        for (DynamicObject member : QueryServiceHelper.query("bcm_structofextend", "number,datatype", filter.toArray())) {
            result.put(member.getString("number"), member);
        }
        return result;
    }

    /**
     * The extension fields (id, number, name, datatype) of the group; without a group, of the group
     * of the data model the paper template is linked to (its extdimid).
     */
    public static DynamicObjectCollection getSheetExtMemberByTemplate(Long modelId, String groupNumber, Long templateId) {
        // Only without a group number is the template read; the group stays null when the template
        // or its data model is not found.
        if (groupNumber == null) {
            DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "extdimid", new QFilter[]{new QFilter("id", "=", templateId)});
            DynamicObject extModel = template == null ? null : QueryServiceHelper.queryOne("bcm_extendsmodel", "extendsgroup.number",
                    new QFilter[]{new QFilter("id", "=", template.getLong("extdimid"))});
            groupNumber = extModel == null ? null : extModel.getString("extendsgroup.number");
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("parent.number", "=", groupNumber));
        return QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype", filter.toArray());
    }

    /**
     * The most numeric, text and date fields (numext, textext, dateext) an extension group of the
     * type maps: common (1) 30, 20 and 10, transaction (2) 20, 10 and 5; equity (3) maps none. An
     * unknown type keeps the given values.
     */
    public static Tuple<Integer, Integer, Integer> getTypeDataByGroupType(Integer numMax, Integer textMax, Integer dateMax, String groupType) {
        // The type is compared with each enum's index text, so a null or unmatched type falls
        // through to the given values.
        if (ExtendDimGroupType.COMMON.getIndex().equals(groupType)) {
            return Tuple.create(30, 20, 10);
        }
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(groupType)) {
            return Tuple.create(20, 10, 5);
        }
        if (ExtendDimGroupType.EQUITY.getIndex().equals(groupType)) {
            return Tuple.create(0, 0, 0);
        }
        return Tuple.create(numMax, textMax, dateMax);
    }

    /**
     * Whether the extension data of a group of the type has the field, e.g. "numext3" (numext1 up to
     * the group's most numeric fields).
     */
    public static boolean checkIsExistOfField(String fieldName, String groupType) {
        // A null name is matched as "" and fails. Only whole names match, e.g. "textext12", not
        // "textext12a".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(numext|textext|dateext)(\\d+)").matcher(fieldName == null ? "" : fieldName);
        if (!m.matches()) {
            return false;
        }
        // Passing 0 as every fallback makes an unknown group type allow no field.
        Tuple<Integer, Integer, Integer> max = getTypeDataByGroupType(0, 0, 0, groupType);
        // A run of digits beyond int range makes parseInt throw.
        int index = Integer.parseInt(m.group(2));
        int limit = "numext".equals(m.group(1)) ? max.p1 : "textext".equals(m.group(1)) ? max.p2 : max.p3;
        // Index 0 is rejected. "numext30" passes for a common group (30) but fails for a
        // transaction group (20), and every field fails for equity.
        return index >= 1 && index <= limit;
    }
}
