package kd.fi.bcm.spread.domain;

import java.util.HashMap;

/**
 * The named objects a cell carries besides its value and formula (member ids and numbers, flags,
 * logs), by key.
 */
public class UserObject extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Same as get(key). Gives null both for a missing key and for a stored null.
     */
    public Object getUserObject(String key) {
        return get(key);
    }
}
