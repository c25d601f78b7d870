package kd.fi.bcm.business.adjust.inputReader.handler;

/**
 * Turns what a user typed into an input box into the value it stands for.
 */
public interface IInputHandler<T> {

    /**
     * Input may be null; the handlers here return null when nothing is resolved.
     */
    T resolveInputValue(Object inputValue);
}
