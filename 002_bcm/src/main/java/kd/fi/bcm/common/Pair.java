/*
 * Holds two values in final public fields. Equality and hash use both values through Objects, so
 * nulls are allowed and a Pair can serve as a map key or set element.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values kept together; equal when both values are equal.
 */
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A Pair with any type arguments is compared by its values alone.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) o;
        return Objects.equals(p1, that.p1) && Objects.equals(p2, that.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        // Prints as, for example, (7,E1).
        return "(" + p1 + "," + p2 + ")";
    }
}
