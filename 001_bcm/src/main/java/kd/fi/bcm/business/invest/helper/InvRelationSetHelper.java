package kd.fi.bcm.business.invest.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The ownership settings of a model (bcm_invrelationset): the decimals of the shareholding ratios.
 */
public class InvRelationSetHelper {

    private static final String ENTITY = "bcm_invrelationset";
    /** Decimals of a new model's ratios. */
    private static final String DEFAULT_ACCURACY = "4";

    private InvRelationSetHelper() {
    }

    /** Gives a model that has no settings yet the default ones. */
    public static void saveRelationParam(long modelId) {
        // Settings already there are never overwritten; a second call does nothing.
        if (QueryServiceHelper.exists(ENTITY, new QFBuilder("model", "=", modelId).toArray())) {
            return;
        }
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        set.set("model", modelId);
        // Stored as text; the calculation parses it, e.g. "4" rounds a ratio to 30.0000.
        set.set("accuracy", DEFAULT_ACCURACY);
        SaveServiceHelper.save(new DynamicObject[]{set});
    }

    /** The decimals of the model's ratios; the default when the model has no settings. */
    public static String queryAccuracy(long modelId) {
        DynamicObject set = QueryServiceHelper.queryOne(ENTITY, "accuracy", new QFBuilder("model", "=", modelId).toArray());
        // A settings row whose accuracy is null also gets the default.
        return set == null || set.getString("accuracy") == null ? DEFAULT_ACCURACY : set.getString("accuracy");
    }
}
