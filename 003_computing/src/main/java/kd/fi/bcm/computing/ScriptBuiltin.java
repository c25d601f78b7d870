package kd.fi.bcm.computing;

import java.util.HashMap;
import java.util.Map;

/**
 * What a running rule knows beside its script: the arguments it was started with, such as
 * "executeType".
 */
public class ScriptBuiltin {

    /**
     * A live map: callers put arguments straight into it.
     */
    private final Map<String, Object> args = new HashMap<>(8);

    public Map<String, Object> getArgs() {
        return args;
    }
}
