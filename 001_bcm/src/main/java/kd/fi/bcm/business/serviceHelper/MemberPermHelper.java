package kd.fi.bcm.business.serviceHelper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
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

    /**
     * The models the current user has full member permission on (the models he owns).
     */
    public static Set<Long> getLimitedModelListByUser() {
        return QueryServiceHelper.query("bcm_model", "id", new QFilter("creator", "=", RequestContext.get().getCurrUserId()).toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
    }
}
