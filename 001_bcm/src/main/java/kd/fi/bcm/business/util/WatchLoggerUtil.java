package kd.fi.bcm.business.util;

import kd.fi.bcm.common.log.WatchLogger;

/**
 * Logging helpers around WatchLogger.
 */
public class WatchLoggerUtil {

    private WatchLoggerUtil() {
    }

    /**
     * Diagnostic detail; WatchLogger has no debug level, so it goes out as info.
     */
    public static void debug(WatchLogger log, String msg) {
        log.info(msg);
    }
}
