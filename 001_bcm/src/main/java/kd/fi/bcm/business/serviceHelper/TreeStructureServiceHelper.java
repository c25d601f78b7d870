package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Members around a member of a dimension tree: children, descendants, siblings. The plain
 * lookups read the model's member tree; the "ByCustom" ones read the custom property values
 * (bcm_definedpropertyvalue, linked by parentid and longnumber). Returned lists are new and
 * mutable.
 */
public class TreeStructureServiceHelper {

    private static final String CUSTOM_ENTITY = "bcm_definedpropertyvalue";

    private static final String CUSTOM_FIELDS = "id,number,parentid,longnumber";

    private TreeStructureServiceHelper() {
    }

    private static IDNumberTreeNode node(String entityNum, Long mId, Object modelId) {
        // modelId may be a Long or numeric text; anything else makes parseLong throw.
        return MemberReader.findMemberById(MemberReader.findModelNumberById(Long.parseLong(modelId.toString())), entityNum, mId);
    }

    private static List<SimpleItem> toItems(List<IDNumberTreeNode> nodes) {
        List<SimpleItem> items = new ArrayList<>(nodes.size());
        for (IDNumberTreeNode n : nodes) {
            items.add(SimpleItem.newOne(n.getId(), n.getNumber()));
        }
        return items;
    }

    /**
     * All members below the member, parents before their children.
     */
    public static List<SimpleItem> getChild(String entityNum, Long mId, Object modelId) {
        return toItems(node(entityNum, mId, modelId).getAllChildren());
    }

    /**
     * The leaf (isLeaf true) or non-leaf (false) members below the member; a leaf member is its
     * own only leaf.
     */
    public static List<SimpleItem> getChildByAssign(String entityNum, Long mId, Object modelId, boolean isLeaf) {
        IDNumberTreeNode node = node(entityNum, mId, modelId);
        List<IDNumberTreeNode> nodes = new ArrayList<>(16);
        // A member not found is not returned as its own leaf.
        if (isLeaf && node.isLeaf() && node != IDNumberTreeNode.NotFoundTreeNode) {
            nodes.add(node);
        }
        for (IDNumberTreeNode child : node.getAllChildren()) {
            if (child.isLeaf() == isLeaf) {
                nodes.add(child);
            }
        }
        return toItems(nodes);
    }

    public static List<SimpleItem> getDirectChild(String entityNum, Long mId, Object modelId) {
        return toItems(new ArrayList<>(node(entityNum, mId, modelId).getChildren()));
    }

    /**
     * The other children of the member's parent; none for a root member.
     */
    public static List<SimpleItem> getBrother(String entityNum, Long mId, Object modelId) {
        IDNumberTreeNode parent = node(entityNum, mId, modelId).getParent();
        List<IDNumberTreeNode> nodes = new ArrayList<>(16);
        if (parent != null) {
            for (IDNumberTreeNode child : parent.getChildren()) {
                // Only the member itself is left out; the parent's other children are all kept.
                if (!child.getId().equals(mId)) {
                    nodes.add(child);
                }
            }
        }
        return toItems(nodes);
    }

    private static List<SimpleItem> customItems(QFilter filter, Predicate<DynamicObject> test) {
        List<SimpleItem> items = new ArrayList<>(16);
        // Sorted by longnumber, so a value comes before the values below it.
        for (DynamicObject row : QueryServiceHelper.query(CUSTOM_ENTITY, CUSTOM_FIELDS, filter.toArray(), "longnumber")) {
            if (test.test(row)) {
                items.add(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
            }
        }
        return items;
    }

    private static QFilter withSelf(QFilter filter, Long mId, boolean includeSelf) {
        // Or-ing the id adds the value itself even though the longnumber pattern leaves it out.
        return includeSelf ? filter.or(new QFilter("id", "=", mId)) : filter;
    }

    public static List<SimpleItem> getChildByCustom(String entityNum, Long mId, String longNumber, boolean includeSelf, long schemeId) {
        // "!" separates the levels of a longnumber: "A!B" matches "A!B!C" but not "A!BC" or "A!B"
        // itself.
        return customItems(withSelf(new QFilter("longnumber", "like", longNumber + "!%"), mId, includeSelf), row -> true);
    }

    /**
     * The leaf (isLeaf true) or non-leaf (false) values at or below the value; a value is a leaf
     * when no value has it as parent.
     */
    public static List<SimpleItem> getAssignChildByCustom(String entityNum, Long mId, String longNumber, boolean isLeaf, long schemeId) {
        Set<Long> parents = new HashSet<>(16);
        // Every parent id among the values below; a value absent from this set is a leaf.
        DynamicObjectCollection rows = QueryServiceHelper.query(CUSTOM_ENTITY, "parentid", new QFilter[]{new QFilter("longnumber", "like", longNumber + "!%")});
        rows.forEach(row -> parents.add(row.getLong("parentid")));
        // The value itself is always tested, so it is returned when it matches the wanted leaf
        // state.
        return customItems(withSelf(new QFilter("longnumber", "like", longNumber + "!%"), mId, true),
                row -> parents.contains(row.getLong("id")) != isLeaf);
    }

    public static List<SimpleItem> getDirectChildByCustom(String entityNum, Long mId, boolean includeSelf, long schemeId) {
        return customItems(withSelf(new QFilter("parentid", "=", mId), mId, includeSelf), row -> true);
    }

    public static List<SimpleItem> getBrotherByCustom(String entityNum, Long mId, boolean includeSelf, long schemeId) {
        DynamicObject self = QueryServiceHelper.queryOne(CUSTOM_ENTITY, "parentid", new QFilter[]{new QFilter("id", "=", mId)});
        if (self == null) {
            return new ArrayList<>();
        }
        // Siblings are the values with the same parentid; the value itself is dropped unless
        // includeSelf.
        return customItems(new QFilter("parentid", "=", self.getLong("parentid")), row -> includeSelf || row.getLong("id") != mId);
    }

    /**
     * null when the value does not exist.
     */
    public static List<SimpleItem> getSelfByCustom(Object modelId, String entityNum, Long mId, long schemeId) {
        List<SimpleItem> items = customItems(new QFilter("id", "=", mId), row -> true);
        return items.isEmpty() ? null : items;
    }

    /**
     * Filter on the custom property values that the range of the value covers.
     */
    public static QFilter getFilterByCustomScope(RangeEnum range, Long mId, Object modelId) {
        DynamicObject self = QueryServiceHelper.queryOne(CUSTOM_ENTITY, "longnumber", new QFilter[]{new QFilter("id", "=", mId)});
        // A value not found gives an empty longnumber, so the patterns below become "!%".
        String longNumber = self == null ? "" : self.getString("longnumber");
        List<SimpleItem> items;
        // Ranges 20 and 30 are direct children, 40 and 50 all values below, 60 and 70 siblings
        // (each second one adding the value itself), 90 leaves and 110 non-leaves at or below; any
        // other range is the value alone.
        switch (range) {
            case VALUE_20:
                items = getDirectChildByCustom(CUSTOM_ENTITY, mId, false, 0L);
                break;
            case VALUE_30:
                items = getDirectChildByCustom(CUSTOM_ENTITY, mId, true, 0L);
                break;
            case VALUE_40:
                items = getChildByCustom(CUSTOM_ENTITY, mId, longNumber, false, 0L);
                break;
            case VALUE_50:
                items = getChildByCustom(CUSTOM_ENTITY, mId, longNumber, true, 0L);
                break;
            case VALUE_60:
                items = getBrotherByCustom(CUSTOM_ENTITY, mId, false, 0L);
                break;
            case VALUE_70:
                items = getBrotherByCustom(CUSTOM_ENTITY, mId, true, 0L);
                break;
            case VALUE_90:
                items = getAssignChildByCustom(CUSTOM_ENTITY, mId, longNumber, true, 0L);
                break;
            case VALUE_110:
                items = getAssignChildByCustom(CUSTOM_ENTITY, mId, longNumber, false, 0L);
                break;
            default:
                items = customItems(new QFilter("id", "=", mId), row -> true);
                break;
        }
        // The filter keeps only ids, so the values' order does not carry over.
        Set<Long> ids = new HashSet<>(16);
        items.forEach(item -> ids.add(item.getId()));
        return new QFilter("id", "in", ids);
    }

    /**
     * The number of the parent of the org's stored (not shared) member; null when it has none.
     */
    public static String getParentOrgBaseNumber(String modelNum, String orgNumber) {
        // The parent is taken from the stored member, so a shared org reports the parent of the
        // member it copies.
        IDNumberTreeNode parent = MemberReader.findEntityMemberByNum(modelNum, orgNumber).getBaseTreeNode().getParent();
        return parent == null ? null : parent.getNumber();
    }

    /**
     * The base member of an organization member: the member a shared member is a copy of, else the
     * member itself.
     */
    public static Long getEntityBaseMemberId(Long orgId) {
        Set<Long> ids = QueryMemberDetailsHelper.change2BaseMember(Collections.singleton(orgId));
        // An org with no row in the member tree gives its own id back.
        return ids.isEmpty() ? orgId : ids.iterator().next();
    }
}
