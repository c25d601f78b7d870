package kd.fi.bcm.common.auditlog;

import java.text.SimpleDateFormat;

/**
 * The date layout of the audit and operation logs, in the server's time zone.
 */
public class LocalDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = 1L;

    public LocalDateFormat() {
        // The layout has millisecond precision and a 24-hour clock. SimpleDateFormat is not
        // thread-safe, so an instance is not to be shared between threads.
        super("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
