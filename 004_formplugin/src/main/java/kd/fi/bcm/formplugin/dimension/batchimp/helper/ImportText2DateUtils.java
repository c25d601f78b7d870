package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * Reads the dates written in import text, e.g. "2013-01-01" or "2013 - 01 - 01".
 */
public final class ImportText2DateUtils {

    private ImportText2DateUtils() {
    }

    /** The day the text names (spaces ignored); a text that names no day fails. */
    public static Date dateStr2Date(String text) {
        // A new format on every call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing, so "2013-02-30" fails instead of rolling over into March.
        format.setLenient(false);
        try {
            // All whitespace is removed first, so "2013 - 01 - 01" parses as 2013-01-01.
            return format.parse(text.replaceAll("\\s", ""));
        } catch (ParseException e) {
            throw new KDBizException("Not a date: " + text);
        }
    }
}
