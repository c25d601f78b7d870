package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * The rows a data provider loaded.
 */
public interface IDataSet<T extends IRow> extends Iterable<T> {
}
