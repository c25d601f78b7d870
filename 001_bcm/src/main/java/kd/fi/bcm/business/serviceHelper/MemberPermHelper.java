package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;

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
        // modelId must be a decimal text, or Long.parseLong throws.
        QFilter filter = new QFilter("id", "=", Long.parseLong(modelId)).and(new QFilter("creator", "=", userId));
        return QueryServiceHelper.exists("bcm_model", filter.toArray());
    }

    /**
     * Whether the current user manages the model (owns it, see ifUserHasRootPermByModel).
     */
    public static boolean isModelManager(long modelId) {
        // Needs a request context with a current user.
        return ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), Long.toString(modelId));
    }

    /**
     * The models the current user has full member permission on (the models he owns).
     */
    public static Set<Long> getLimitedModelListByUser() {
        // A user who owns no model gets an empty set.
        return QueryServiceHelper.query("bcm_model", "id", new QFilter("creator", "=", RequestContext.get().getCurrUserId()).toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * The models of that application (the model's report type is the application's index) the
     * current user has full member permission on.
     */
    public static List<Long> getLimitedModelListByUser(ApplicationTypeEnum app) {
        // The application's index is compared with the model's reporttype.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId()).and(new QFilter("reporttype", "=", app.index));
        return QueryServiceHelper.query("bcm_model", "id", filter.toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Parent id -> ids of its child members, from the "parent" of each member row.
     */
    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection members) {
        Map<Long, List<Long>> relation = new HashMap<>(16);
        for (DynamicObject member : members) {
            // Each row is added under its own parent value, including roots. A member listed twice
            // is added twice.
            relation.computeIfAbsent(member.getLong("parent"), k -> new ArrayList<>(4)).add(member.getLong("id"));
        }
        return relation;
    }

    /**
     * A member shows when the user has a permission other than NOPERM on it, or when one of its
     * descendants shows, so the path to a visible member is kept.
     */
    public static boolean memberCanShow(long memberId, PermPackageList perms, Map<Long, List<Long>> relationMap) {
        // relationMap must hold no cycle, or this recursion never ends. The depth of the recursion
        // follows the depth of the tree.
        if (perms.getPermEnum(memberId) != PermEnum.NOPERM) {
            return true;
        }
        // The search stops at the first visible descendant, so the rest of the branch is not
        // walked.
        for (Long childId : relationMap.getOrDefault(memberId, Collections.emptyList())) {
            if (memberCanShow(childId, perms, relationMap)) {
                return true;
            }
        }
        return false;
    }
}
