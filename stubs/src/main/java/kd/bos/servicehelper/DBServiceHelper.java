// Stand-in for the host platform's id generation service (the store's one long sequence).
package kd.bos.servicehelper;

import kd.bos.orm.impl.MemoryStore;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static String genStringId() {
        return String.valueOf(MemoryStore.nextId());
    }

    public static long genGlobalLongId() {
        return MemoryStore.nextId();
    }

    public static long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
