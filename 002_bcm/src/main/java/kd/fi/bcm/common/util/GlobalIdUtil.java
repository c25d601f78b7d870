package kd.fi.bcm.common.util;

import kd.bos.servicehelper.DBServiceHelper;

public class GlobalIdUtil {

    /**
     * A new id, unique across all entities.
     */
    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}
