/*
 * Caches the member list and the number set that a permission scope item resolves to. Both go
 * through ThreadCache under a key built from the item, so the loader's results are scoped to the
 * current thread.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;

/**
 * Per-thread cache of the members a scope item matches, keyed by the item.
 */
public class PermControlCacheHelper {

    private PermControlCacheHelper() {
    }

    public static List<SimpleItem> matchItems(MembBaseItem item, Supplier<List<SimpleItem>> loader) {
        // The two prefixes keep an item's list entry and set entry apart, since both append the
        // same genKey(null) result.
        return ThreadCache.get("permMatchItems" + item.genKey(null), loader);
    }

    public static Set<String> matchItemSets(MembBaseItem item, Supplier<Set<String>> loader) {
        return ThreadCache.get("permMatchItemSets" + item.genKey(null), loader);
    }
}
