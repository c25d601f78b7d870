// Stand-in for the host platform's distributed cache (kept in-process here).
package kd.bos.cache;

import java.util.List;
import java.util.Map;

public interface DistributeSessionlessCache {

    void put(String key, Object value);

    /** Keeps the value for the given number of seconds. */
    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key);

    void remove(String key);

    /** Removes every key of the region. */
    void removeAll();

    /** Merges the fields into the hash kept under the key and keeps it for the given number of seconds. */
    void put(String key, Map<String, String> fields, int timeoutSeconds);

    /** The hash kept under the key; empty when there is none. */
    Map<String, String> getAll(String key);

    /** Removes those fields of the hash kept under the key. */
    void remove(String key, String[] fields);

    /** The fields of the hash kept under the key that start with the prefix. */
    List<String> getKeysWithPrefix(String key, String prefix);
}
