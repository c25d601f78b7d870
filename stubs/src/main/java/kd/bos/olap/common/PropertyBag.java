// Stand-in for the host platform's OLAP property bag: named values passed to and returned by cube functions.
package kd.bos.olap.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyBag {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        return (T) values.get(name);
    }
}
