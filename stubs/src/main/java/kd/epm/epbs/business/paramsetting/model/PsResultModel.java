// Stand-in for the sibling library's result of a parameter form: the value to store and the texts to log.
package kd.epm.epbs.business.paramsetting.model;

import java.util.Set;

public class PsResultModel {

    private final Object params;
    private final Set<String> logs;

    /** The value to store (a map of fields, or one plain value) and the texts written to the operation log. */
    public PsResultModel(Object params, Set<String> logs) {
        this.params = params;
        this.logs = logs;
    }

    public Object getParams() {
        return params;
    }

    public Set<String> getLogs() {
        return logs;
    }
}
