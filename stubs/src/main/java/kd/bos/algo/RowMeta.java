// Stand-in for the host platform's data set row layout (its columns).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Locale;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** The column of that name, or null. */
    public Field getField(String name) {
        int index = getFieldIndex(name);
        return index < 0 ? null : fields[index];
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** Column position by name (exact, then ignoring case); -1 when there is no such column. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (name != null && fields[i].getName().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
                return i;
            }
        }
        return -1;
    }
}
