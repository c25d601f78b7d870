package kd.fi.bcm.formplugin.excel;

import java.util.Map;

/**
 * An action the Excel add-in calls: it is made with the request's parameters (key -> value), which
 * its methods read.
 */
public abstract class AbstractExcelAction {

    protected final Map<String, Object> param;

    protected AbstractExcelAction(Map<String, Object> param) {
        // Kept as given, not copied, so later changes by the caller are seen by the action.
        this.param = param;
    }
}
