package kd.fi.bcm.business.model;

import java.io.Serializable;

/**
 * A member (or model) reduced to its id and number.
 */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Object id;

    public final String number;

    public SimpleItem(Object id, String number) {
        this.id = id;
        this.number = number;
    }

    public static SimpleItem newOne(Object id, String number) {
        return new SimpleItem(id, number);
    }

    public Long getId() {
        return (Long) id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }
}
