package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map in one expression.
 */
public class MapInitHelper {

    /**
     * A map of the given key, value, key, value ... pairs, in that order.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        Map<K, V> map = new HashMap<>(keyValues.length);
        // A trailing key with no value is dropped, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // These casts are unchecked, so a value of the wrong type fails only where the map is
            // read.
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
