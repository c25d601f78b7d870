/*
 * Keeps a member's id and number in final fields; getId and toPair read the id as a Long, and
 * toString shows only the number.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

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

    /**
     * The item as (id, number).
     */
    public static Pair<Long, String> toPair(SimpleItem item) {
        return Pair.onePair(item.getId(), item.number);
    }

    public Long getId() {
        // The cast throws ClassCastException when the id was given as anything but a Long (an
        // Integer, for one), and toPair fails the same way since it reads the id through here.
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
