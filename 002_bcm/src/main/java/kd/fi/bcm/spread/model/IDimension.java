package kd.fi.bcm.spread.model;

/**
 * A dimension a spread cell refers to.
 */
public interface IDimension {

    String getNumber();
}
