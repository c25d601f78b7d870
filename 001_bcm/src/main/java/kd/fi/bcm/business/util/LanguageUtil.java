package kd.fi.bcm.business.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.fi.bcm.common.util.LanguageTranslateUtil;

/**
 * Multi-language texts of preset data.
 */
public class LanguageUtil {

    /**
     * The text in each language, from the resource.
     */
    public static Map<Lang, String> getTranslate(String text, String resourceId, String project) {
        return LanguageTranslateUtil.getTranslate(text, resourceId, project);
    }

    /**
     * The value to store in a multi-language field: the translation of the current language, else
     * the text itself.
     */
    public static String getName(String text, Map<Lang, String> translate) {
        RequestContext rc = RequestContext.get();
        String name = rc == null || translate == null ? null : translate.get(rc.getLang());
        return name == null ? text : name;
    }
}
