package kd.fi.bcm.common.trace;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A trace log entry sent serialized to the trace-log queue.
 */
public class TraceLogMsg implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Callers fill this through getContent. It is a HashMap, so entries keep no order.
     */
    private final Map<String, Object> content = new HashMap<>(8);

    public Map<String, Object> getContent() {
        return content;
    }
}
