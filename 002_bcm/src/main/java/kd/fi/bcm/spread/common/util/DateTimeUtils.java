package kd.fi.bcm.spread.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * Dates written in rule scripts.
 */
public class DateTimeUtils {

    /**
     * Tried in this order. trans2DateFilter4BizRule tries a pattern only when the trimmed text has
     * the pattern's length, so "20240331" (8) is only ever read as "yyyyMMdd".
     */
    private static final String[] RULE_DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};

    /** The date written with the pattern, e.g. "yyyyMMddHHmmss"; null gives null. */
    public static String format(Date date, String pattern) {
        // A new format on every call, because a SimpleDateFormat keeps state while it works and
        // one instance cannot serve several threads at once.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Date and time, e.g. "2024-03-31 08:15:00"; null gives null. */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** The day only, e.g. "2024-03-31"; null gives null. */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /**
     * The date a rule compares a date field with, e.g. "2024-03-31", "2024/03/31" or "20240331";
     * null for blank text, which sets no condition.
     */
    public static Date trans2DateFilter4BizRule(Object value) {
        // A Date passes through unchanged. Anything else is read from its text, so the number
        // 20240331 is read as "20240331".
        return value instanceof Date ? (Date) value : trans2DateFilter4BizRule(value == null ? null : value.toString());
    }

    public static Date trans2DateFilter4BizRule(String text) {
        // Blank text sets no condition, so it gives null instead of an error.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : RULE_DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient, so "2024-02-30" fails here instead of rolling over to 1 March.
            format.setLenient(false);
            try {
                // "2024/03/31" first fails as "yyyy-MM-dd" and is then read as "yyyy/MM/dd". Text
                // of 9 characters matches no pattern and ends in the exception.
                if (text.trim().length() == pattern.length()) {
                    return format.parse(text.trim());
                }
            } catch (ParseException e) {
                // try the next layout
            }
        }
        // Reached only when no pattern parsed the text. The message carries the text as given,
        // untrimmed.
        throw new BizRuleException(String.format(ResManager.loadKDString("%s不是有效的日期。", "DateTimeUtils_0", "fi-bcm-common"), text));
    }

    /**
     * A date cell's local text ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss") as UTC text
     * "yyyy-MM-dd'T'HH:mm:ss'Z'".
     */
    public static String formatDateToUTC(String text) {
        try {
            // More than 10 characters after trimming means a time of day is present. The text is
            // read in the default time zone, so in UTC+8 "2024-03-31" gives
            // "2024-03-30T16:00:00Z".
            Date date = new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return utc.format(date);
        } catch (ParseException e) {
            // A parse failure surfaces unchecked and carries the text.
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * A date text "yyyy-MM-dd", optionally with " HH:mm:ss".
     */
    public static Date parseDate(String text) throws ParseException {
        // This is the same choice as in formatDateToUTC. The parse is lenient, so "2024-02-30"
        // gives 1 March.
        return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
    }

    public static Date parseStrDate(String text) throws ParseException {
        return parseDate(text);
    }

    /** A date text "yyyy/MM/dd". */
    public static Date parseStrDate2(String text) throws ParseException {
        return strict("yyyy/MM/dd").parse(text.trim());
    }

    /** A date text "yyyyMMdd". */
    public static Date parseStrDate3(String text) throws ParseException {
        return strict("yyyyMMdd").parse(text.trim());
    }

    private static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format;
    }

    /**
     * A UTC text such as "2024-01-31T16:00:00.000Z" as local "yyyy-MM-dd HH:mm:ss" text.
     */
    public static String parseUTC(String text) {
        // The text is written in the default time zone, so in UTC+8 "2024-01-31T16:00:00.000Z"
        // gives "2024-02-01 00:00:00".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date.from(java.time.Instant.parse(text.trim())));
    }

    /**
     * The date as an OLE automation date: days since 1899-12-30, the time as the fraction.
     */
    public static double convertToOADate(Date date) {
        // Uses the wall-clock time in the default zone, so the whole part is the local calendar
        // day.
        java.time.LocalDateTime time = java.time.LocalDateTime.ofInstant(date.toInstant(), java.time.ZoneId.systemDefault());
        java.time.LocalDateTime base = java.time.LocalDateTime.of(1899, 12, 30, 0, 0);
        // 1900-01-01 00:00 is 2 days after the base, giving 2.0, and noon adds 0.5. Times before
        // the base are negative.
        return java.time.Duration.between(base, time).toMillis() / 86400000d;
    }

    /**
     * The date text ("yyyy-MM-dd", optionally with " HH:mm:ss", or a date's own text form) as an
     * OLE automation date text; defaultValue when the text is no date.
     */
    public static String getOADateStr(String text, String defaultValue) {
        if (text == null || text.trim().isEmpty()) {
            return defaultValue;
        }
        // The second pattern reads Date.toString() text, e.g. "Sun Mar 31 08:15:00 CST 2024".
        // Locale.US lets the English day and month names parse under any default locale.
        String[] patterns = {text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, java.util.Locale.US);
            format.setLenient(false);
            try {
                return String.valueOf(convertToOADate(format.parse(text.trim())));
            } catch (ParseException e) {
                // try the next layout
            }
        }
        return defaultValue;
    }

    /**
     * The same time of day, the given number of days later (negative: earlier).
     */
    public static Date getDayAround(Date date, int days) {
        // Uses a calendar in the default zone, so across a daylight-saving change the clock time
        // is kept rather than adding 24 hours. For example, 2024-03-31 plus 1 day is 2024-04-01.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The day before the date, at the same time of day.
     */
    public static Date getDayBefore(Date date) {
        return getDayAround(date, -1);
    }
}
