package kd.fi.bcm.common.dynamicObjectModel;

/**
 * How adjustment rows are read: loaded with the given fields, loaded whole, queried, as data set
 * rows or from the cache.
 */
public enum AdjustLoadTypeEnum {
    /**
     * These constants have no codes: they differ only by name and ordinal.
     */
    LoadWithFields,
    LoadNoFields,
    Query,
    DataSetRow,
    LoadFromCache
}
