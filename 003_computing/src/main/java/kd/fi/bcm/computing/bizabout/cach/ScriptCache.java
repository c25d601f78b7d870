package kd.fi.bcm.computing.bizabout.cach;

import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * Values a rule run computes once, such as a member's children: kept for the thread's request.
 */
public class ScriptCache {

    @SuppressWarnings("unchecked")
    public static <T> T getCacheOf(String key, Supplier<T> loader) {
        // The prefix keeps script keys apart from other thread cache entries. The cast is
        // unchecked, so a key must always be used with the same type.
        return (T) ThreadCache.get("bcm_script_" + key, loader);
    }
}
