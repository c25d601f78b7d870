package kd.fi.bcm.business.formula.model.value;

/**
 * The value a calculation came to.
 */
public class Value {

    /**
     * Null until set; any type, so the reader must cast.
     */
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
