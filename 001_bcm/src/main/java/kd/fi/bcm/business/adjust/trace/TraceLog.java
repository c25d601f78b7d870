package kd.fi.bcm.business.adjust.trace;

import kd.bos.cache.CacheLoader;

/**
 * A trace log of one piece of work: tags name values that describe it.
 */
public interface TraceLog {

    /**
     * Tags the log with the value the loader gives under the key.
     */
    <T> void addTag(String key, CacheLoader<T> loader);
}
