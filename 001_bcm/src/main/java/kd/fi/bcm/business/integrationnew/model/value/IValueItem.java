package kd.fi.bcm.business.integrationnew.model.value;

/**
 * A collected value with the target members (dimension number -> member number) it goes to.
 */
public interface IValueItem {

    Object getProperty(String dimNumber);

    /**
     * OlapOutput parses the value's text as a BigDecimal, so the value must be numeric.
     */
    Object getValue();
}
