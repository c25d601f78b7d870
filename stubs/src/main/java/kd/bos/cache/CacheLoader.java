// Stand-in for the host platform's cache loader: makes a value when a cache asks for it.
package kd.bos.cache;

public interface CacheLoader<T> {

    T load();
}
