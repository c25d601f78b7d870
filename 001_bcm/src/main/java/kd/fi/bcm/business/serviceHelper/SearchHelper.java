package kd.fi.bcm.business.serviceHelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Helpers for searching member trees.
 */
public class SearchHelper {

    private SearchHelper() {
    }

    /**
     * The members grouped under their parent's id ("parent"), each group in sequence order
     * ("dseq", then id, so members sharing a sequence are all kept).
     */
    public static Map<Long, TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection members) {
        // Parents keep the order in which they are first met.
        Map<Long, TreeSet<DynamicObject>> parentToChildren = new LinkedHashMap<>(16);
        // A TreeSet keeps one of any two members that compare equal, so the id tie-break keeps
        // members with the same dseq; a member listed twice is kept once.
        Comparator<DynamicObject> order = Comparator.<DynamicObject>comparingLong(m -> m.getLong("dseq"))
                .thenComparingLong(m -> m.getLong("id"));
        for (DynamicObject member : members) {
            parentToChildren.computeIfAbsent(member.getLong("parent"), k -> new TreeSet<>(order)).add(member);
        }
        return parentToChildren;
    }
}
