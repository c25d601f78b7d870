package kd.fi.bcm.business.formula.param;

/**
 * One parameter of a formula: a number, a boolean, a string expression or a nested value.
 */
public class ParamItem {

    private final Object param;

    public ParamItem(Object param) {
        this.param = param;
    }

    public Object getParam() {
        return param;
    }

    @Override
    public String toString() {
        return String.valueOf(param);
    }
}
