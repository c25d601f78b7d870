package kd.fi.bcm.business.adjust.trace;

import kd.bos.cache.CacheLoader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Makes trace logs.
 */
public class TraceLogUtil {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TraceLogUtil.class);

    private TraceLogUtil() {
    }

    /**
     * A trace log of the given kind: each tag is loaded when it is added and written to the log
     * with the kind in front.
     */
    public static TraceLog getLogInstance(String type) {
        return new TraceLog() {
            @Override
            public <T> void addTag(String key, CacheLoader<T> loader) {
                // The loader runs at once inside addTag, and a loader that throws fails the
                // caller. For example, type "check", key "model" and value 12 log "check trace
                // model=12".
                log.info(type + " trace " + key + "=" + loader.load());
            }
        };
    }
}
