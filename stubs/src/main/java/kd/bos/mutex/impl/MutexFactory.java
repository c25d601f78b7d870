// Stand-in for the host platform's mutex factory: one in-process table of held data locks.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.DataMutex;

public class MutexFactory {

    /** lock key (entityKey/groupId/dataObjId) -> the request that holds it. */
    private static final Map<String, Map<String, Object>> HELD = new LinkedHashMap<>();

    public static DataMutex createDataMutex() {
        return new DataMutex() {
            @Override
            public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
                Map<String, Boolean> result = new HashMap<>(requests.size());
                synchronized (HELD) {
                    for (Map<String, Object> request : requests) {
                        String key = key(request);
                        boolean free = !HELD.containsKey(key);
                        if (free) {
                            HELD.put(key, new HashMap<>(request));
                        }
                        result.put(String.valueOf(request.get("dataObjId")), free);
                    }
                }
                return result;
            }

            @Override
            public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
                Map<String, Boolean> result = new HashMap<>(requests.size());
                synchronized (HELD) {
                    for (Map<String, Object> request : requests) {
                        result.put(String.valueOf(request.get("dataObjId")), HELD.remove(key(request)) != null);
                    }
                }
                return result;
            }

            @Override
            public Map<String, Map<String, Object>> getLockInfo() {
                synchronized (HELD) {
                    return new LinkedHashMap<>(HELD);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    private static String key(Map<String, Object> request) {
        return request.get("entityKey") + "/" + request.get("groupId") + "/" + request.get("dataObjId");
    }
}
