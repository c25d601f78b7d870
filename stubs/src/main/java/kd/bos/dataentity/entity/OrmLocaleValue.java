// Stand-in for the host platform's multi-language value of a field read through the ORM.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The Chinese text: the stand-in keeps one text for every language. */
    public String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }
}
