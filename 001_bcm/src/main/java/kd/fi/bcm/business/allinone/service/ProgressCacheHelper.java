package kd.fi.bcm.business.allinone.service;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.fi.bcm.common.Pair;

/**
 * The counts of a merge progress kept in the distributed cache, so that any node can show how far
 * a run has come.
 */
public class ProgressCacheHelper {

    /**
     * One cache region for all runs; the key is the progress id as text.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bcm_mergeprogress");

    private ProgressCacheHelper() {
    }

    /**
     * The two counts last put for the progress: (0, 0) before any.
     */
    public static Pair<Integer, Integer> getProcess(Long progressId) {
        Pair<Integer, Integer> counts = cache.get(String.valueOf(progressId));
        return counts == null ? Pair.onePair(0, 0) : counts;
    }

    /**
     * Replaces the counts of the progress, without taking the progress lock: the one dispatcher of a
     * run is its only writer.
     */
    public static void resetProcessNoLock(long progressId, int first, int second) {
        // Both counts go in as one value, so a reader never sees one count updated without the
        // other.
        cache.put(String.valueOf(progressId), Pair.onePair(first, second));
    }
}
