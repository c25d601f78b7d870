package kd.fi.bcm.business.formula.calculate;

/**
 * Supplies the values of names in a formula that the formula itself does not define.
 */
public interface IExternalDataProvider {

    /**
     * CalculateService fails an expression when a known key's value here is null.
     */
    Object get(String key);

    /**
     * CalculateService asks this first; a name the provider does not contain is an unknown name.
     */
    boolean containsKey(String key);
}
