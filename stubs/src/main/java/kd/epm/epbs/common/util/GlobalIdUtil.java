// Stand-in for the sibling library's id helper (the host's one long id sequence).
package kd.epm.epbs.common.util;

import kd.bos.servicehelper.DBServiceHelper;

public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }

    /** count new ids of the one sequence. */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
