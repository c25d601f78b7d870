package kd.fi.bcm.formplugin.dimension.batchimp.helper;

/**
 * How a dimension batch import treats members that already exist.
 */
public enum ImportOperateType {

    /** Only new members are added. */
    NEW,
    /** Existing members are overwritten by the imported rows. */
    OVERRIDE
}
