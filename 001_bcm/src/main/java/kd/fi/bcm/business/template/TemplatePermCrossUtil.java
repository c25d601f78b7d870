package kd.fi.bcm.business.template;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for the permissions of template catalogs.
 */
public class TemplatePermCrossUtil {

    private TemplatePermCrossUtil() {
    }

    /** Adds to the ids every catalog below them (children, their children, ...), by the parent -> child ids map. */
    public static void appendSonCatalog(Set<Long> ids, Map<Long, List<Long>> parentToIdMap) {
        // This is a depth-first walk. A son is pushed only when it is new to ids, so shared
        // children or a cycle in the map never loop.
        Deque<Long> open = new ArrayDeque<>(ids);
        while (!open.isEmpty()) {
            List<Long> sons = parentToIdMap.get(open.pop());
            // A leaf catalog has no entry in the map.
            if (sons == null) {
                continue;
            }
            for (Long son : sons) {
                if (ids.add(son)) {
                    open.push(son);
                }
            }
        }
    }
}
