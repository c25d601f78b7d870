package kd.fi.bcm.business.check;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Helpers of reconciliation tasks.
 */
public class CheckUtil {

    private CheckUtil() {
    }

    /**
     * A task runs on a thread of its own: the request context the scheduler hands it becomes the
     * thread's context.
     */
    public static void requestContextWrapper(RequestContext requestContext, Map<String, Object> params) {
        // A null context leaves the thread's current context in place.
        if (requestContext != null) {
            RequestContext.set(requestContext);
        }
    }

    /**
     * Drops the leaf orgs (rows with "number" and "isleaf") that have no member of the same number
     * in the model's intercompany dimension: only those can trade with each other.
     */
    public static void filterInnerInternalCompany(Long modelId, Long scenarioId, Long yearId, Long periodId,
            DynamicObjectCollection orgs) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Orgs are removed in place. Non-leaf orgs are always kept, whatever their number.
        orgs.removeIf(org -> org.getBoolean("isleaf")
                && !MemberReader.isExistMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), org.getString("number")));
    }
}
