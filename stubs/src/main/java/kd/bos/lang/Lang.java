// Stand-in for the host platform's language enumeration.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    en_US;

    /** The current user's language. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    /** The language tag, e.g. "zh-CN". */
    public String getLangTag() {
        return name().replace('_', '-');
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
