package kd.fi.bcm.business.formula.model;

import java.util.Map;

/**
 * V('dim:member,...'): the value of the cell the dimension members of its parameters point at.
 */
public class VFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> msgMap) {
        setValue(msgMap.get(getUUID()));
    }

    @Override
    public String getKey() {
        return "V";
    }

    @Override
    public String getName() {
        return "V";
    }
}
