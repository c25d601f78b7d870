// Stand-in for the host platform's resource text lookup: the given text, with format arguments applied.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {

    private ResManager() {
    }

    /**
     * Returns the text itself (there is one language here). With arguments, they are applied with
     * String.format; text the arguments do not fit is returned as it is.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
