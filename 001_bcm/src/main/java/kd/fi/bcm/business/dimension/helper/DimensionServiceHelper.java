package kd.fi.bcm.business.dimension.helper;

import kd.fi.bcm.business.disclosure.DatasetServiceHelper;

/**
 * Dimension lookups of a consolidation model.
 */
public class DimensionServiceHelper {

    /**
     * The member entity of a dimension number, e.g. "Entity" -> bcm_entitymembertree; numbers of
     * no system dimension are user-defined dimensions.
     */
    public static String getDimMembEntityNumByDimNum(String dimNum) {
        return DatasetServiceHelper.getDimMembEntityNumByDimNum(dimNum, true);
    }
}
