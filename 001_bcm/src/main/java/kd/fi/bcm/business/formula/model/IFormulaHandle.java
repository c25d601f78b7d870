package kd.fi.bcm.business.formula.model;

/**
 * Works on a formula before it is calculated, e.g. fills the default values of its parameters.
 */
public interface IFormulaHandle {

    /**
     * Returns nothing, so any change must be made on f itself.
     */
    void handle(IFormula f);
}
