// Stand-in for the host platform's data mutex (network mutual exclusion of business data), kept in-process.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

public interface DataMutex extends Closeable {

    /**
     * Locks each request (maps with dataObjId, groupId, entityKey, operationKey, isStrict); the result maps each
     * dataObjId to whether it was locked. A key another request holds is refused until it is released.
     */
    Map<String, Boolean> batchrequire(List<Map<String, Object>> requests);

    /** Releases each request; true when it was held. */
    Map<String, Boolean> batchRelease(List<Map<String, Object>> requests);

    /** The held locks: lock key -> what the holder requested. */
    Map<String, Map<String, Object>> getLockInfo();
}
