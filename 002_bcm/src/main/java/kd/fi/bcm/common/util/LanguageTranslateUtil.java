package kd.fi.bcm.common.util;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * Texts of a resource in every language.
 */
public class LanguageTranslateUtil {

    private LanguageTranslateUtil() {
    }

    /**
     * The resource's text for each language, the given text where a language has none.
     */
    public static Map<Lang, String> getTranslate(String description, String resourceID, String systemType) {
        Map<Lang, String> translate = new EnumMap<>(Lang.class);
        Map<String, String> texts = new HashMap<>(4);
        ResManager.getLocaleString(description, resourceID, systemType).forEach(texts::put);
        for (Lang lang : Lang.values()) {
            translate.put(lang, texts.getOrDefault(lang.name(), description));
        }
        return translate;
    }
}
