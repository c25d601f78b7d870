package kd.fi.bcm.business.script;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The members a rule script runs on, by dimension number.
 */
public class ScopeBuilder {

    private final Map<String, String> scope = new LinkedHashMap<>(8);

    public ScopeBuilder addDimensionScope(String dimNumber, String memberNumber) {
        // A second scope for the same dimension replaces the first, and insertion order is kept.
        scope.put(dimNumber, memberNumber);
        return this;
    }
}
