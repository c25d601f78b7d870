package kd.fi.bcm.business.integrationnew.provider;

/**
 * Loads the source data of one org-scheme pair.
 */
public interface IDataProvider<T> {

    /**
     * Returns the source data of the pair the provider was built for.
     */
    T loadData();
}
