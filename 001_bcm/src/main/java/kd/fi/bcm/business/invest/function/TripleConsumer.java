package kd.fi.bcm.business.invest.function;

/**
 * An action on three values.
 */
@FunctionalInterface
public interface TripleConsumer<A, B, C> {

    /**
     * Takes the three values in their declared order and returns nothing.
     */
    void accept(A a, B b, C c);
}
