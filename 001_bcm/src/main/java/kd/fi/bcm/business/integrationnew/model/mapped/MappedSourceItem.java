package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.List;

/**
 * The source side of a mapping entry for one source dimension: the member (or, for a range or a
 * member set, the first member; the entries of the same dimension are merged into one item), its
 * scope (MapScopeEnum index) and the priority of an account source (999 = account-specific, tried
 * first). An excluding item matches the values its scope does not; an item ignoring case compares
 * member numbers ignoring case.
 */
public class MappedSourceItem {

    private final long id;
    private String number;
    private final MappedDimItem mappedDim;
    private final int seq;
    private final int scope;
    private final boolean exclude;
    private final boolean ignoreCase;
    /**
     * Priority is set after construction and is 0 until then.
     */
    private int priority;
    private final List<MappedSourceItem> scopeSourceItems = new ArrayList<>(2);

    public MappedSourceItem(long id, String number, MappedDimItem mappedDim, int seq, int scope, boolean exclude,
                            boolean ignoreCase) {
        this.id = id;
        this.number = number;
        this.mappedDim = mappedDim;
        this.seq = seq;
        this.scope = scope;
        this.exclude = exclude;
        this.ignoreCase = ignoreCase;
        // The item is always its own first member, so the scope list is never empty and RANGE can
        // read its first and last entries.
        this.scopeSourceItems.add(this);
    }

    /**
     * Adds the members of another entry of the same dimension (the second bound of a range, the
     * other members of a set), in entry sequence.
     */
    public void mergeSourceItem(MappedSourceItem other) {
        // Only the other item's members are taken; its scope, exclude and ignore-case flags are
        // dropped, and this item's flags apply to all members.
        for (MappedSourceItem item : other.scopeSourceItems) {
            int i = 0;
            // This walks past every member with an equal or lower sequence, so the list stays
            // sorted and an equal sequence goes after the existing ones: sequences 1 and 3 plus 2
            // give 1, 2, 3.
            while (i < scopeSourceItems.size() && scopeSourceItems.get(i).seq <= item.seq) {
                i++;
            }
            scopeSourceItems.add(i, item);
        }
        // The number follows the lowest-sequence member, which may be one merged in.
        this.number = scopeSourceItems.get(0).number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }

    public Integer getScope() {
        return scope;
    }

    public boolean isExclude() {
        return exclude;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The members of the item: itself and those merged into it.
     */
    public List<MappedSourceItem> getScopeSourceItems() {
        // This is the live list, so changing it changes what the filters compare against.
        return scopeSourceItems;
    }
}
