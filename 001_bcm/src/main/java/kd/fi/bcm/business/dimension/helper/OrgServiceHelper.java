package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * Services on the org tree.
 */
public class OrgServiceHelper {

    private OrgServiceHelper() {
    }

    /**
     * The merge nodes above the orgs whose merge result depends on them: each ancestor below the
     * root "Entity"; the climb stops after an ancestor whose merge data source is CSTE.
     */
    public static List<Long> findParentOrgIdsForIsMergeAndCSTE(Long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> orgIds) {
        // The merge data source of each org in the scenario, year and period, keyed by org id.
        Map<Long, String> mergeDs = MergeControlHelper.geAllMergeDs(modelId, scenarioId, yearId, periodId);
        // A linked set keeps each ancestor once, in the order first reached, when several orgs
        // share ancestors.
        Set<Long> parentIds = new LinkedHashSet<>(16);
        for (Long orgId : orgIds) {
            IDNumberTreeNode parent = MemberReader.findEntityMemberById(modelId, orgId).getParent();
            // The climb ends at the top of the tree, at a node the reader does not find, or at the
            // "Entity" root, which is never added.
            while (parent != null && parent != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(parent.getNumber())) {
                parentIds.add(parent.getId());
                // A CSTE ancestor is still added before the climb stops. Nodes above it are not
                // reached from this org.
                if (MergeDataSourceEnum.CSTE.getIndex().equals(mergeDs.get(parent.getId()))) {
                    break;
                }
                parent = parent.getParent();
            }
        }
        return new ArrayList<>(parentIds);
    }

    /**
     * The consolidation scheme the org node belongs to (its cslscheme); 0 when it has none.
     */
    public static Long getCslSchemeId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", new QFilter[]{new QFilter("id", "=", orgId)});
        // 0 rather than null for a missing org, so callers may unbox the result directly.
        return org == null ? 0L : org.getLong("cslscheme.id");
    }

    /**
     * Drops the orgs set not to merge (isnomerge) in the scenario, year and period, with every org
     * below them: from the org rows (by their "parent") when root is null, else from the org tree.
     */
    public static void dealNoMergeOrgs(DynamicObjectCollection orgs, Long modelId, Long scenarioId, Long yearId, Long periodId, OrgTreeNode root) {
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("isnomerge", "=", Boolean.TRUE);
        Set<String> noMergeIds = new HashSet<>(16);
        // Ids are kept as strings so they compare with the tree node ids and with the parent chain
        // built below.
        QueryServiceHelper.query("bcm_mergecontrol", "entity", qf.toArray()).forEach(row -> noMergeIds.add(String.valueOf(row.getLong("entity"))));
        if (noMergeIds.isEmpty()) {
            return;
        }
        if (root != null) {
            // The root itself is never removed, even when its id is a no-merge org.
            removeNodes(root, noMergeIds);
            return;
        }
        Map<String, String> parents = new HashMap<>(16);
        // Each org id maps to its parent id, both as strings, for the climb below.
        orgs.forEach(org -> parents.put(String.valueOf(org.getLong("id")), String.valueOf(org.getLong("parent"))));
        orgs.removeIf(org -> {
            // The climb ends at an id with no row here, such as the parent of the top org. An org
            // is dropped when it or any ancestor is no-merge.
            for (String id = String.valueOf(org.getLong("id")); id != null; id = parents.get(id)) {
                if (noMergeIds.contains(id)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void removeNodes(OrgTreeNode node, Set<String> ids) {
        // Children are removed before recursing, so the subtree of a removed node is never
        // visited.
        node.getChildren().removeIf(child -> ids.contains(child.getId()));
        node.getChildren().forEach(child -> removeNodes(child, ids));
    }
}
