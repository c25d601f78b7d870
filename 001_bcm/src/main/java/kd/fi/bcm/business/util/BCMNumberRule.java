package kd.fi.bcm.business.util;

import java.util.regex.Pattern;

/**
 * The rule for numbers users give: half-width letters, digits, ".", "-" and "_" only; not starting
 * with ".", "-" or "_"; a "." never right after another "."; e.g. "S1.a-b_c" passes, "_S1", "S..1"
 * and "方案" fail.
 */
public class BCMNumberRule {

    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_\\-]*(\\.[A-Za-z0-9_\\-]*)*");

    private BCMNumberRule() {
    }

    public static boolean checkNumber(String number) {
        // The pattern alone accepts empty parts between dots, so "S..1" is refused only by the
        // contains check.
        return number != null && NUMBER.matcher(number).matches() && !number.contains("..");
    }
}
