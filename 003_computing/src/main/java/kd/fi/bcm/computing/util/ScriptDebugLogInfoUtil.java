package kd.fi.bcm.computing.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Collects what business rule runs of an all-in-one task did, so the task can show it.
 */
public class ScriptDebugLogInfoUtil {

    private static final String REGION = "bcm_scriptdebuglog";

    private ScriptDebugLogInfoUtil() {
    }

    /**
     * One log line: the members of the run and the rules that ran.
     */
    public static String formatBizLogInfo(String commonParam, List<Long> ruleIds) {
        // For example, "E1,P1" with rules 3 and 7 gives "[E1,P1] rules: 3,7" plus a newline. The
        // trailing newline keeps appended entries one per line.
        return "[" + commonParam + "] rules: " + ruleIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + "\n";
    }

    /**
     * Appends the log to what is kept under the key.
     */
    public static synchronized void collectLog2Cache(String key, String log) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        // Read, then write back the concatenation. Old text comes first, and a missing key starts
        // from the new log alone.
        String old = cache.get(key);
        cache.put(key, old == null ? log : old + log);
    }
}
