// Stand-in for the host platform's distributed cache (kept in-process here).
package kd.bos.cache;

public interface DistributeSessionlessCache {

    void put(String key, Object value);

    /** Keeps the value for the given number of seconds. */
    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key);

    void remove(String key);
}
