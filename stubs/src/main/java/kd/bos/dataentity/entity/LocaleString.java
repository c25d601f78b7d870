// Stand-in for the host platform's multi-language text value; the text is kept as one plain string.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /** The text of the current language in a language -> text map, else its first text. */
    public static LocaleString fromMap(java.util.Map<String, ?> map) {
        Object text = map.get(kd.bos.lang.Lang.get().name());
        if (text == null && !map.isEmpty()) {
            text = map.values().iterator().next();
        }
        return new LocaleString(text == null ? null : text.toString());
    }

    /** Each language's text: here the one text, under the current language. */
    public void forEach(java.util.function.BiConsumer<String, String> action) {
        action.accept(kd.bos.lang.Lang.get().name(), value);
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocaleString)) {
            return false;
        }
        String other = ((LocaleString) o).value;
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
