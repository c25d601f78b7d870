package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * One dimension member of a model as the member caches keep it: its id, number, name, long number,
 * storage type, the other stored properties, and its place in the member tree.
 */
public class IDNumberTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Returned by lookups that find no member, so callers compare against it instead of null.
     */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(0L, "", "", "");

    private final Long id;
    private final String number;
    private final String name;
    private final String longNumber;
    private StorageTypeEnum storageType;
    private Long dimId;
    private String dimNumber;
    private IDNumberTreeNode parent;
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
            parent.children.add(this);
        }
    }

    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * A stored property of the member other than the ones above, e.g. "datasource"; null when the
     * member has none.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return number;
    }
}
