package kd.fi.bcm.business.formula.calculate.refrence;

/**
 * The result of an expression that was calculated through the cells it refers to: the value it
 * came to.
 */
public class CalcQueue {

    /**
     * Final and set only by the constructor; a null value is kept as given.
     */
    private final Object value;

    public CalcQueue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
