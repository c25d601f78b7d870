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

    /**
     * Whether diagnostic detail is wanted: the system property bcm.watchlog.debug is true.
     */
    public static boolean isDebug() {
        // This is true only when the property equals "true", ignoring case. An unset property or
        // any other text gives false.
        return Boolean.getBoolean("bcm.watchlog.debug");
    }

    /**
     * Runs the action and logs the message with the time it took; a failure of the action goes to
     * the caller as it is.
     */
    public static void logTime(WatchLogger log, Runnable action, String msg) {
        long start = System.currentTimeMillis();
        action.run();
        // Wall-clock milliseconds. Nothing is logged when the action throws.
        log.info(msg + ": " + (System.currentTimeMillis() - start) + "ms");
    }
}
