package kd.fi.bcm.fel.context;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables an expression of the engine reads, by name.
 */
public class FelContext {

    private final Map<String, Object> vars = new HashMap<>(16);

    public void set(String name, Object value) {
        // Setting a name again replaces its value.
        vars.put(name, value);
    }

    public Object get(String name) {
        // Returns null both for a name that was never set and for one set to null.
        return vars.get(name);
    }
}
