package kd.fi.bcm.common.log;

/**
 * Creates the loggers of the bcm classes.
 */
public class BcmLogFactory {

    /**
     * Timing is on by default.
     */
    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(true, clazz);
    }

    /**
     * With isWatch false the *End methods log without the time spent.
     */
    public static WatchLogger getWatchLogInstance(boolean isWatch, Class<?> clazz) {
        // Each call makes a new logger with its own start marks.
        return new WatchLogger(clazz, isWatch);
    }
}
