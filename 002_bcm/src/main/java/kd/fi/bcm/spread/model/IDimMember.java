package kd.fi.bcm.spread.model;

/**
 * A dimension member a spread cell carries.
 */
public interface IDimMember {

    IDimension getDimension();
}
