package kd.fi.bcm.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A logger that can time a piece of work: startWatch marks the start on the current thread and the
 * *End methods log the message with the time spent since then.
 */
public class WatchLogger {

    private final Log log;
    private final boolean isWatch;
    /**
     * Kept per thread, so threads sharing one logger never overwrite each other's start time.
     */
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    WatchLogger(Class<?> clazz, boolean isWatch) {
        this.log = LogFactory.getLog(clazz);
        this.isWatch = isWatch;
    }

    public void startWatch() {
        // Calling it again restarts the timer. The mark is never cleared, so a later *End measures
        // from the last start on this thread.
        start.set(System.currentTimeMillis());
    }

    private String withTime(String msg) {
        Long begin = start.get();
        // With timing off, or with no startWatch on this thread, the message is logged unchanged.
        return !isWatch || begin == null ? msg : msg + " cost:" + (System.currentTimeMillis() - begin) + "ms";
    }

    public void infoEnd(String msg) {
        log.info(withTime(msg));
    }

    public void errorEnd(String msg) {
        log.error(withTime(msg));
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(String msg, Throwable e) {
        log.error(msg, e);
    }

    public void error(Throwable e) {
        log.error(e.getMessage(), e);
    }
}
