/*
 * Holds three values in final public fields. Two tuples are equal when each position's values
 * match by Objects.equals, and the hash combines all three, so a Tuple can serve as a composite
 * map key.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values kept together; equal when all three values are equal.
 */
public class Tuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final A p1;
    public final B p2;
    public final C p3;

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A Tuple with any type arguments is compared by its values alone.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> that = (Tuple<?, ?, ?>) o;
        return Objects.equals(p1, that.p1) && Objects.equals(p2, that.p2) && Objects.equals(p3, that.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        // Prints as, for example, (M1,FY2024,M02).
        return "(" + p1 + "," + p2 + "," + p3 + ")";
    }
}
