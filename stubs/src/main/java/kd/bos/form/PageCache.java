// Stand-in for the host platform's page cache, kept in a map.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public synchronized void put(Map<String, String> values) {
        this.values.putAll(values);
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    @Override
    public synchronized Map<String, String> getAll() {
        return new LinkedHashMap<String, String>(values);
    }
}
