package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions of one model (bcm_dimension), read once: their ids by number.
 */
public class DimensionMsgCache {

    private final Map<String, Long> dimIds = new HashMap<>(16);

    /**
     * Dimensions are read once, here; later changes to the model's dimensions are not seen by this
     * instance.
     */
    public DimensionMsgCache(Long modelId) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // If two rows share a number, the row read last wins.
            dimIds.put(dim.getString("number"), dim.getLong("id"));
        }
    }

    /**
     * The id of the model's dimension with that number; null when the model has none.
     */
    public Long getDimId(String dimNumber) {
        return dimIds.get(dimNumber);
    }
}
