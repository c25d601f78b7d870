package kd.fi.bcm.business.scheme;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A rate conversion setting of a model (bcm_ratecvtset) of one type, with the dimensions it may
 * name (by id).
 */
public class RateCvtSetScheme {

    private final DynamicObject config;
    private final Map<Long, Dimension> dimensionMap;
    private final int type;

    /**
     * The dimension map is keyed by dimension id and held as passed in.
     */
    public RateCvtSetScheme(DynamicObject config, Map<Long, Dimension> dimensionMap, int type) {
        this.config = config;
        this.dimensionMap = dimensionMap;
        this.type = type;
    }
}
