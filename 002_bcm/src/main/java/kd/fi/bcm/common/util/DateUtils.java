package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic on dates (the time of day is kept).
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * The date the given number of days later, e.g. Jan 31 and 1 give Feb 1.
     */
    public static Date getNextDay(Date date, int days) {
        // Uses the default time zone. Adding days keeps the clock time, so across a daylight
        // saving change one day is not 24 hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The date the given number of days earlier, e.g. Feb 1 and 1 give Jan 31.
     */
    public static Date getLastDay(Date date, int days) {
        // A negative count moves the date forward.
        return getNextDay(date, -days);
    }
}
