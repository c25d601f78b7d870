/*
 * Carries a resolved member whose id, name and number are fixed at construction, with a leaf flag,
 * storage type and display style set afterwards. The shared notFoundNode has id 0 and a null name
 * and number, so callers can test for it by id or by identity.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A dimension member that typed input resolved to, with how the model shows the dimension
 * (number shown, name shown).
 */
public class DimMemberNode implements Serializable {

    /** Stands for input that resolved to no member. */
    public static final DimMemberNode notFoundNode = new DimMemberNode(0L, null, null);

    private final long id;
    private final String name;
    private final String number;
    /**
     * These three fields stay false or null until a setter runs, including on notFoundNode, which
     * is one shared instance.
     */
    private boolean leaf;
    private StorageTypeEnum storageType;
    private Pair<Boolean, Boolean> showStyleType;

    public DimMemberNode(long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public Pair<Boolean, Boolean> getShowStyleType() {
        return showStyleType;
    }

    public void setShowStyleType(Pair<Boolean, Boolean> showStyleType) {
        this.showStyleType = showStyleType;
    }

    @Override
    public String toString() {
        // Prints number|name, so the not-found node prints null|null.
        return number + "|" + name;
    }
}
