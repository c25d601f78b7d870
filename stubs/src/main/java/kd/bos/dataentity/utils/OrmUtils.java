// Stand-in for the host platform's data-row utilities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public final class OrmUtils {

    private OrmUtils() {
    }

    /** A deep copy of the row (references and entries copied too), without its id when asked. */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored here; the host platform copies only the stored properties when
        // it is true.
        DynamicObject copy = MemoryStore.copy((DynamicObject) dataEntity);
        if (clearPrimaryKeyValue) {
            copy.set(DynamicObject.PK, null);
        }
        return copy;
    }
}
