package kd.fi.bcm.business.formula.model;

import java.util.Map;

/**
 * REF(org, scenario, year, period, currency, template, position): the value of a cell of the
 * compiled report of a template; an empty org, scenario, year, period or currency is the context's.
 */
public class RefFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> msgMap) {
        // Looked up by uuid, so the uuid must be set before calculation; a missing entry sets
        // null.
        setValue(msgMap.get(getUUID()));
    }

    @Override
    public String getKey() {
        return "REF";
    }

    @Override
    public String getName() {
        return "REF";
    }
}
