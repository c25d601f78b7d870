package kd.fi.bcm.business.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Function permissions of the users on the models.
 */
public class BcmFunPermissionHelper {

    private static final String FUN_PERM = "bcm_funpermission";

    private BcmFunPermissionHelper() {
    }

    /**
     * Gives the user every function of the application on the model (all root function items),
     * unless given already.
     */
    public static void addAllRootPermByUser(String modelId, String userId, ApplicationTypeEnum app) {
        // modelId and userId must be numeric strings. Anything else throws NumberFormatException
        // before any query runs.
        QFilter[] filters = {new QFilter("model", "=", Long.parseLong(modelId)), new QFilter("user", "=", Long.parseLong(userId)),
            new QFilter("app", "=", app.getAppnum())};
        // Any existing row for this model, user and app counts as given, whatever its allroot
        // flag, so a second row is never created.
        if (QueryServiceHelper.exists(FUN_PERM, filters)) {
            return;
        }
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(FUN_PERM);
        perm.set("model", Long.parseLong(modelId));
        perm.set("user", Long.parseLong(userId));
        perm.set("app", app.getAppnum());
        perm.set("allroot", true);
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }
}
