package kd.fi.bcm.business.formula.model.excelformula;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * ROUND(value, digits): the first parameter rounded to the number of decimal places the second
 * one gives.
 */
public class ROUNDFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> msgMap) {
        // Looked up by uuid; a missing entry sets null.
        setValue(msgMap.get(getUUID()));
    }

    @Override
    public String getKey() {
        return "ROUND";
    }

    @Override
    public String getName() {
        return "ROUND";
    }

    @Override
    public boolean isExcelSupport() {
        // Among the formulas ExpressParser makes, only ROUND answers true here.
        return true;
    }
}
