package kd.fi.bcm.business.formula.param;

/**
 * One parameter of a formula: a number, a boolean, a string expression or a nested value.
 */
public class ParamItem {

    /**
     * Not final: fixParam replaces the value in place, so every holder of this item sees it.
     */
    private Object param;

    public ParamItem(Object param) {
        this.param = param;
    }

    public Object getParam() {
        return param;
    }

    /**
     * Replaces the parameter by its concrete value, e.g. a relative year by the year member.
     */
    public void fixParam(Object param) {
        this.param = param;
    }

    @Override
    public String toString() {
        return String.valueOf(param);
    }
}
