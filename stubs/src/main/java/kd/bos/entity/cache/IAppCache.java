// Stand-in for the host platform's application-wide cache region.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    /** The value converted to the type (a number put and read as String gives its text); null if absent. */
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
