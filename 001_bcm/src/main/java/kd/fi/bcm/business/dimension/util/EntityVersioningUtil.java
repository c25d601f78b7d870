package kd.fi.bcm.business.dimension.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Collection;

import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Org versions: which orgs stand in the merge structure of a version.
 */
public class EntityVersioningUtil {

    private EntityVersioningUtil() {
    }

    /**
     * The given orgs that stand in the model's org tree, as id -> number; ids the tree does not
     * hold are dropped.
     */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        for (Long orgId : orgIds) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(param.getModelId(), orgId);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                result.put(orgId, org.getNumber());
            }
        }
        return result;
    }
}
