package kd.fi.bcm.business.invest.function;

/**
 * An action on no value.
 */
@FunctionalInterface
public interface VoidFunction {

    /**
     * Takes and returns nothing; runs only for its effects.
     */
    void doAction();
}
