package kd.fi.bcm.business.serviceHelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member permission checks of a user on a model.
 */
public class MemberPermHelper {

    private MemberPermHelper() {
    }

    /**
     * Whether the user owns the model (is its creator), which gives full permission on all of its
     * members.
     */
    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        QFilter filter = new QFilter("id", "=", Long.parseLong(modelId)).and(new QFilter("creator", "=", userId));
        return QueryServiceHelper.exists("bcm_model", filter.toArray());
    }
}
