package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * A row of source data, its values by field name.
 */
public interface IRow {

    /**
     * The field is a source field's mapped key, which is its number.
     */
    Object get(String field);
}
