// Stand-in for the host platform's in-process cache region.
package kd.bos.cache;

public interface LocalMemoryCache {

    Object get(String key);

    void put(String key, Object value);

    boolean contains(String key);

    void remove(String... keys);

    void clear();
}
