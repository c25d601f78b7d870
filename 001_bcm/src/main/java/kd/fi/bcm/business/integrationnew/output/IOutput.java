package kd.fi.bcm.business.integrationnew.output;

/**
 * Writes the values a service collected for one org-scheme pair.
 */
public interface IOutput {

    /**
     * One call does the whole write; AbstractOutput sets the order of the steps.
     */
    void output();
}
