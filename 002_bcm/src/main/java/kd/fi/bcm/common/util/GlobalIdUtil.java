package kd.fi.bcm.common.util;

import kd.bos.servicehelper.DBServiceHelper;

public class GlobalIdUtil {

    /**
     * A new id, unique across all entities.
     */
    public static long genGlobalLongId() {
        // Each call takes one id from the platform's generator.
        return DBServiceHelper.genGlobalLongId();
    }

    /** A new id as text, for keys that only need to be unique. */
    public static String genStringId() {
        // The decimal text of a new long id.
        return Long.toString(genGlobalLongId());
    }

    public static long[] genGlobalLongIds(int count) {
        // One generator call per id. A count of 0 gives an empty array, and a negative count
        // throws.
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
