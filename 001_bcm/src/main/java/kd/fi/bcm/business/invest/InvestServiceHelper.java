package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Services of investment and the consolidation scope.
 */
public class InvestServiceHelper {

    private InvestServiceHelper() {
    }

    /**
     * The orgs that take part in the merge org's consolidation in the period: every member below
     * it, as number -> the ids of the members with that number (a shared org appears under more
     * than one parent). Kept for the current thread.
     */
    public static Map<String, List<Long>> queryEffectiveOrgMapCache(Long modelId, Long scenarioId, Long yearId, Long periodId, Long mergeOrgId) {
        String key = "effectiveOrg|" + modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + mergeOrgId;
        return ThreadCache.get(key, () -> {
            Map<String, List<Long>> result = new HashMap<>(16);
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeOrgId);
            for (IDNumberTreeNode child : mergeNode.getAllChildren()) {
                result.computeIfAbsent(child.getNumber(), k -> new ArrayList<>(2)).add(child.getId());
            }
            return result;
        });
    }
}
