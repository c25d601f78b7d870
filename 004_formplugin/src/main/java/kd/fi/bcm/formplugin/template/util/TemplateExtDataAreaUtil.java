package kd.fi.bcm.formplugin.template.util;

import java.util.List;

/**
 * Rules on the extension data areas of a template.
 */
public class TemplateExtDataAreaUtil {

    /** Whether the columns differ from the old ones, in members or in order. */
    public static boolean isChangeForColSeq(List<String> oldCols, List<String> newCols) {
        // Order counts: [a, b] against [b, a] is a change. Neither list may be null.
        return !oldCols.equals(newCols);
    }
}
