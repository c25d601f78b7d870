package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Resolves a member and a range (RangeEnum value) to the members the range covers, through the
 * range's control strategy. Both detail types resolve a range the same way.
 */
public class QueryMemberDetailsHelper {

    private QueryMemberDetailsHelper() {
    }

    private static MembBaseItem rangeItem(String entity, Long id, String number, int scope, String modelId) {
        IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(Long.parseLong(modelId)), entity, id);
        // The long number always comes from the tree node; the number comes from the node only
        // when the caller passes null.
        return new MembBaseItem(entity, id, node.getLongNumber(), number == null ? node.getNumber() : number, scope, false, modelId);
    }

    public static Set<String> queryMemberNumbersByRange(String entity, Long id, String number, int scope, String modelId, DetailTypeEnum detailType) {
        Set<String> numbers = new HashSet<>(16);
        // The strategy calls back once per member in range; the set drops repeated numbers.
        rangeItem(entity, id, number, scope, modelId).matchItems(item -> numbers.add(item.getNumber()));
        return numbers;
    }

    public static Set<Long> queryMemberIdsByRange(String entity, Long id, int scope, String modelId, DetailTypeEnum detailType) {
        Set<Long> ids = new HashSet<>(16);
        // Passing null makes the member's own number stand in rangeItem.
        rangeItem(entity, id, null, scope, modelId).matchItems(item -> ids.add(item.getId()));
        return ids;
    }

    /**
     * The members the range covers, as "ids" (member ids as text) and "numbers".
     */
    public static Map<String, Set<String>> getMemberIdsByRange(String entity, Long id, String number, int scope, String modelId, DetailTypeEnum detailType) {
        Set<String> ids = new HashSet<>(16);
        Set<String> numbers = new HashSet<>(16);
        rangeItem(entity, id, number, scope, modelId).matchItems(item -> {
            ids.add(String.valueOf(item.getId()));
            numbers.add(item.getNumber());
        });
        Map<String, Set<String>> result = new HashMap<>(2);
        result.put("ids", ids);
        result.put("numbers", numbers);
        return result;
    }

    /**
     * Same, with the detail type given by its name (null for none).
     */
    public static Set<Long> queryMemberIdsByRange(String entity, Long id, int scope, String modelId, String detailType) {
        // A name that is no DetailTypeEnum constant makes valueOf throw IllegalArgumentException.
        return queryMemberIdsByRange(entity, id, scope, modelId, detailType == null ? null : DetailTypeEnum.valueOf(detailType));
    }

    /**
     * The members of the entity whose custom property value lies in the range of the value id.
     */
    public static Set<Long> getMemberIdsByDefinedRange(String entity, Long id, int scope, String modelId, Long dimensionId) {
        return getMemberIdsByDefinedRange(entity, id, null, scope, modelId, dimensionId);
    }

    /**
     * The members of the entity whose custom property value lies in the range of the value id.
     */
    public static Set<Long> getMemberIdsByDefinedRange(String entity, Long id, String number, int scope, String modelId, Long dimensionId) {
        Set<Long> ids = new HashSet<>(16);
        definedRangeMembers(entity, id, scope, modelId).forEach(m -> ids.add(m.getLong("id")));
        return ids;
    }

    public static Set<String> getMemberIdsByDefinedRange4Number(String entity, Long id, String number, int scope, String modelId, Long dimensionId) {
        Set<String> numbers = new HashSet<>(16);
        definedRangeMembers(entity, id, scope, modelId).forEach(m -> numbers.add(m.getString("number")));
        return numbers;
    }

    /**
     * Two steps: first the custom property values the range of the value id covers, then the
     * members of the model that hold one of them.
     */
    private static Iterable<DynamicObject> definedRangeMembers(String entity, Long id, int scope, String modelId) {
        Set<Long> valueIds = new HashSet<>(16);
        // The item is built with no long number or number, and with true where rangeItem passes
        // false.
        QFilter valueFilter = PermControlStrategy.getStrategy(RangeEnum.getRangeByVal(scope))
                .buildFilterByScope(new MembBaseItem(entity, id, null, null, scope, true, modelId));
        QueryServiceHelper.query("bcm_definedpropertyvalue", "id", valueFilter.toArray()).forEach(v -> valueIds.add(v.getLong("id")));
        QFilter anyProp = null;
        // One "in" filter per custom property field, joined with or, so a member matches when any
        // of its property fields holds one of the value ids.
        for (String prop : DefinedPropertyUtil.getDefinedProperty(null)) {
            QFilter f = new QFilter(prop, "in", valueIds);
            anyProp = anyProp == null ? f : anyProp.or(f);
        }
        // modelId must be numeric text; Long.parseLong throws NumberFormatException otherwise.
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId)).and(anyProp);
        return QueryServiceHelper.query(entity, "id,number", filter.toArray());
    }

    /**
     * Shared members replaced by the member they share (copyfrom); others stay.
     */
    public static Set<Long> change2BaseMember(Set<Long> memberIds) {
        Set<Long> ids = new HashSet<>(memberIds.size());
        QueryServiceHelper.query("bcm_entitymembertree", "id,storagetype,copyfrom", new QFilter("id", "in", memberIds).toArray()).forEach(row -> {
            // A row counts as shared only with the share storage type and a non-zero copyfrom; a
            // share row with copyfrom 0 keeps its own id.
            boolean share = StorageTypeEnum.SHARE.getOIndex().equals(row.getString("storagetype")) && row.getLong("copyfrom") != 0L;
            // Shared members of one base collapse to it: {5 sharing 3, 3} gives {3}. Ids with no
            // row in bcm_entitymembertree are left out.
            ids.add(share ? row.getLong("copyfrom") : row.getLong("id"));
        });
        return ids;
    }

    /**
     * The custom property values (bcm_definedpropertyvalue) among the ids, each with "id" and
     * "propertyid.id" (its property); ids of no such value are left out.
     */
    public static java.util.List<DynamicObject> getDefinedPropertyByIds(Set<Long> ids) {
        return new java.util.ArrayList<>(QueryServiceHelper.query("bcm_definedpropertyvalue", "id,propertyid.id",
                new QFilter("id", "in", ids).toArray()));
    }
}
