package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.prop.MemberPropMamanger;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * One dimension member of a model as the member caches keep it: its id, number, name, long number,
 * storage type, the other stored properties, and its place in the member tree.
 */
public class IDNumberTreeNode implements Serializable {
    /**
     * Serializing a node also writes its parent and its children, so the whole reachable tree goes
     * with it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returned by lookups that find no member, so callers compare against it instead of null.
     */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(0L, "", "", "");

    /**
     * equals and hashCode are not overridden, so nodes compare by identity. The NotFoundTreeNode
     * checks rely on this.
     */
    private final Long id;
    private final String number;
    private final String name;
    private final String longNumber;
    private StorageTypeEnum storageType;
    private String aggOprt;
    private String entityName;
    private String modelNum;
    private Long dimId;
    private String dimNumber;
    private IDNumberTreeNode parent;
    /**
     * This is the live child list. setParent fills it, and getChildren hands it out without
     * copying.
     */
    private final List<IDNumberTreeNode> children = new ArrayList<>(4);
    private final Map<String, Object> properties = new HashMap<>(8);

    public IDNumberTreeNode(Long id, String number, String name, String longNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    /**
     * How the member adds into its parent, e.g. "+" or "-".
     */
    public String getAggOprt() {
        return aggOprt;
    }

    public void setAggOprt(String aggOprt) {
        this.aggOprt = aggOprt;
    }

    /**
     * The member entity and the model the member was read from.
     */
    public void setSource(String entityName, String modelNum) {
        this.entityName = entityName;
        this.modelNum = modelNum;
    }

    /**
     * Id of the model the member was read from; 0 when the model is not known.
     */
    public Long getModelId() {
        // Each call queries the model table; nothing is cached here.
        return modelNum == null ? 0L : MemberReader.findModelIdByNum(modelNum);
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimension(Long dimId, String dimNumber) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    /**
     * Hangs this node under the parent, or makes it a root with null.
     */
    public void setParent(IDNumberTreeNode parent) {
        this.parent = parent;
        if (parent != null) {
            // This only appends. An earlier parent keeps this node in its children, and setting
            // the same parent twice lists the node twice.
            parent.children.add(this);
        }
    }

    /**
     * The member's depth in its tree: 0 for a root, 1 for its children and so on.
     */
    public int getLevel() {
        // Each call walks up to the root, so the cost grows with depth.
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * All members below this one, parents before their children.
     */
    public List<IDNumberTreeNode> getAllChildren() {
        return getAllChildren(4);
    }

    /**
     * The members below this one: scope 1 and 2 the direct children, 3 the leaves only, 4 all of
     * them; parents come before their children.
     */
    public List<IDNumberTreeNode> getAllChildren(int scope) {
        // The list is copied, so the caller may change it without touching the tree.
        if (scope == 1 || scope == 2) {
            return new ArrayList<>(children);
        }
        List<IDNumberTreeNode> result = new ArrayList<>(16);
        for (IDNumberTreeNode child : children) {
            // Scope 3 still descends through non-leaf children. Any scope other than 1, 2 or 3
            // acts as 4. E.g. A over B, and B over C and D: scope 4 gives B, C, D, while scope 3
            // gives C, D.
            if (scope != 3 || child.isLeaf()) {
                result.add(child);
            }
            result.addAll(child.getAllChildren(scope));
        }
        return result;
    }

    public List<Long> getAllChildrenIds() {
        List<Long> ids = new ArrayList<>(16);
        getAllChildren().forEach(child -> ids.add(child.getId()));
        return ids;
    }

    /**
     * The parent's number and this one's joined by "_"; the own number for a root.
     */
    public String getParent_SonNumber() {
        // E.g. member "E02" under "E01" gives "E01_E02".
        return parent == null ? number : parent.getNumber() + "_" + number;
    }

    /**
     * The virtual entity that stands for this company under its merge parent, under which data of
     * processes posted at the parent is kept: "parent_number" (the own number for a root).
     */
    public String getVirtualEntity() {
        return getParent_SonNumber();
    }

    /**
     * An entity member's currency number; null when it has none.
     */
    public String getCurrency() {
        // This is null unless the property was stored under exactly this key.
        Object currency = properties.get("currency.number");
        return currency == null ? null : currency.toString();
    }

    /**
     * Whether the member is a shared copy of another member.
     */
    public boolean isShare() {
        return storageType == StorageTypeEnum.SHARE;
    }

    /**
     * The id of the member a shared member was copied from (the stored member of the same number);
     * 0 for a member that is not shared.
     */
    public Long getCopyfromId() {
        return isShare() ? getBaseTreeNode().getId() : 0L;
    }

    /**
     * The stored member a shared member stands for (same number, not shared); the member itself
     * when it is not shared.
     */
    public IDNumberTreeNode getBaseTreeNode() {
        // When setSource was never called (entityName null), or the member is stored, the node
        // itself comes back.
        if (storageType != StorageTypeEnum.SHARE || entityName == null) {
            return this;
        }
        // Each call scans every member of the entity. With no stored member of the same number,
        // the shared node returns itself.
        for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache(entityName, modelNum).values()) {
            if (node.getNumber().equals(number) && node.getStorageType() != StorageTypeEnum.SHARE) {
                return node;
            }
        }
        return this;
    }

    /**
     * The shared copies of this member: the members of the same entity and model with the same
     * number stored as shared.
     */
    public List<IDNumberTreeNode> getShareNodes() {
        List<IDNumberTreeNode> shares = new ArrayList<>(2);
        if (entityName != null) {
            // Called on a shared node, the result includes that node as well.
            for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache(entityName, modelNum).values()) {
                if (node.getNumber().equals(number) && node.getStorageType() == StorageTypeEnum.SHARE) {
                    shares.add(node);
                }
            }
        }
        return shares;
    }

    /**
     * The member's place among its siblings.
     */
    public int getdSeq() {
        Object dseq = properties.get("dseq");
        // The stored value is parsed from its text. Text that is not an integer throws
        // NumberFormatException.
        return dseq == null ? 0 : Integer.parseInt(dseq.toString());
    }

    /**
     * A year member's year, the digits after its two-character prefix ("FY2024" gives 2024); 0
     * for other members.
     */
    public int getYear() {
        // The prefix itself is not checked. "FY" alone or "FYX1" gives 0, and more digits than an
        // int holds throw NumberFormatException.
        return number.length() > 2 && number.substring(2).matches("\\d+") ? Integer.parseInt(number.substring(2)) : 0;
    }

    /**
     * A period member's place read from its number, e.g. 2 for "Q_Q2" and 6 for "M_M06"; 0 when
     * the number does not end with digits.
     */
    public int getPeriod() {
        // The pattern is compiled on every call. Only trailing digits count, so a number like
        // "M06X" gives 0.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)$").matcher(number);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * Reads one more property of the stored member row and hands the row to the reader.
     */
    public <T> T loadAndConsumerProp(String property, Function<DynamicObject, T> reader) {
        // Each call runs one database query and bypasses the caches. When the row is gone, the
        // reader is not called and null is returned.
        DynamicObject row = QueryServiceHelper.queryOne(entityName, property, new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : reader.apply(row);
    }

    /**
     * The number of the value the member has for the dimension's custom property; null when it has
     * none.
     */
    public String getCustomPropVal(String propertyNumber) {
        // This needs setDimension and setSource to have run first; without them the manager gets
        // nulls.
        return MemberPropMamanger.getMemberPropMamanger(dimId, dimNumber, modelNum).getPropVal(id, propertyNumber);
    }

    /**
     * A stored property of the member other than the ones above, e.g. "datasource"; null when the
     * member has none.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        // The cast is unchecked: the caller's T must match what was stored, or the cast fails
        // where the value is used.
        return (T) properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        // Returns the plain number, which is what shows when nodes are printed or joined into
        // text.
        return number;
    }
}
