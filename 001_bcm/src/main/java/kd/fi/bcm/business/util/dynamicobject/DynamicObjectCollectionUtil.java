package kd.fi.bcm.business.util.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads the ids a field of a collection's rows holds.
 */
public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    /**
     * The id each row's field holds, in row order: the id of the row it refers to, or the
     * field's own value as a number; rows whose field is empty are left out.
     */
    public static List<Long> getPKList(DynamicObjectCollection coll, String field) {
        List<Long> ids = new ArrayList<>(coll.size());
        for (DynamicObject row : coll) {
            Object value = row.get(field);
            // A reference field holds the referred row, and that row's id is taken.
            if (value instanceof DynamicObject) {
                ids.add(((DynamicObject) value).getLong("id"));
            } else if (value != null && !value.toString().isEmpty()) {
                // Plain text must be a whole number: "1024" gives 1024, and other text throws
                // NumberFormatException.
                ids.add(Long.valueOf(value.toString()));
            }
        }
        return ids;
    }

    /** The ids of getPKList as an array. */
    public static Long[] getFieldPKArray(DynamicObjectCollection coll, String field) {
        return getPKList(coll, field).toArray(new Long[0]);
    }
}
