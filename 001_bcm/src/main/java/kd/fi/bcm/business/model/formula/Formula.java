package kd.fi.bcm.business.model.formula;

import java.util.Map;

/**
 * A report function as resources/formula/functions.json defines it: its number, name and the
 * method a cell of it is linked (drilled) through, e.g. {"method": "getLinkParam"}.
 */
public class Formula {

    private String number;
    private String name;
    /**
     * Null when the function defines no link method.
     */
    private Map<String, String> linkMethod;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getLinkMethod() {
        return linkMethod;
    }

    public void setLinkMethod(Map<String, String> linkMethod) {
        this.linkMethod = linkMethod;
    }
}
