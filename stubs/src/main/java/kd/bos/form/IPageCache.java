// Stand-in for the host platform's page cache (string values kept for the life of a form page).
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    /** Puts every key and value of the map. */
    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();
}
