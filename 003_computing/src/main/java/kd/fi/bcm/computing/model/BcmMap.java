package kd.fi.bcm.computing.model;

import java.util.LinkedHashMap;

import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;

/**
 * A map a rule script reads by key, as map.key or map["key"].
 */
@KSObject
public class BcmMap<K, V> extends LinkedHashMap<K, V> implements ScriptObject {
    private static final long serialVersionUID = 1L;

    /**
     * An unknown property name reads the entry with that key. A missing key gives null from
     * LinkedHashMap.get, not an error.
     */
    @Override
    public Object __getUndefinedProperty(String name) {
        return get(name);
    }
}
