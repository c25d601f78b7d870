package kd.fi.bcm.business.dimension.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What a new model is set up with.
 */
public class InitModelServiceHelper {

    private static final String MODEL_PERM = "bcm_modelperm";

    private InitModelServiceHelper() {
    }

    /**
     * The user who creates a model may use it: a model permission row (model, user) unless one
     * is there.
     */
    public static void preSetModelPerm(DynamicObject model) {
        // The permission is for the user of the current request. The model row is not read for a
        // user here.
        long userId = RequestContext.get().getCurrUserId();
        // Saving the same model again leaves the existing row alone, so each (model, user) pair is
        // stored once.
        if (QueryServiceHelper.exists(MODEL_PERM, new QFilter[]{new QFilter("model", "=", model.getLong("id")),
            new QFilter("user", "=", userId)})) {
            return;
        }
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(MODEL_PERM);
        perm.set("model", model.getLong("id"));
        perm.set("user", userId);
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }
}
