package kd.fi.bcm.business.integration.util;

/**
 * Dimension mapping of data integration; the upgrades lock on this class while they load the
 * third-party app secret once.
 */
public class DimMappingHelper {
}
