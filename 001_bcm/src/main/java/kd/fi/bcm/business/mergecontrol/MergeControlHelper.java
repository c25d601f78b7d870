package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * The merge control settings of the orgs (bcm_mergecontrol): where each consolidation node takes
 * its data from in a scenario, year and period.
 */
public class MergeControlHelper {

    private MergeControlHelper() {
    }

    /**
     * Org id -> merge data source index (a MergeDataSourceEnum index) of every org that has one.
     */
    public static Map<Long, String> geAllMergeDs(Long modelId, Object scenarioId, Object yearId, Object periodId) {
        Map<Long, String> result = new HashMap<>(16);
        // Only orgs that have a row appear; an org with none is absent from the map rather than
        // mapped to null.
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergecontrol", "entity,mergeds", filter(modelId, scenarioId, yearId, periodId).toArray())) {
            // A later row for the same org replaces an earlier one.
            result.put(row.getLong("entity"), row.getString("mergeds"));
        }
        return result;
    }

    /**
     * The org's merge data source; DEFAULT when it has none.
     */
    public static MergeDataSourceEnum getMergeSource(Long modelId, Object scenarioId, Object yearId, Object periodId, Long orgId) {
        // The whole map is queried even though only one org is read from it.
        return MergeDataSourceEnum.getEnumByIndex(geAllMergeDs(modelId, scenarioId, yearId, periodId).get(orgId));
    }

    /**
     * Ids of the orgs below the org of the given long number that are set not to merge
     * (isnomerge) in the scenario, year and period, with all members below them. A new mutable set.
     */
    public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, String longNumber) {
        Set<Long> result = new HashSet<>(16);
        QFilter qf = filter(modelId, scenarioId, yearId, periodId).and(new QFilter("isnomerge", "=", Boolean.TRUE));
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergecontrol", "entity", qf.toArray())) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, row.getLong("entity"));
            // The "!" makes this a strict descendant test. For "A!B1", neither the org itself nor
            // "A!B10" matches.
            if (org.getLongNumber().startsWith(longNumber + "!")) {
                result.add(org.getId());
                // Children are added whether or not they are set not to merge themselves.
                result.addAll(org.getAllChildrenIds());
            }
        }
        return result;
    }

    /**
     * Numbers of the orgs set not to merge (isnomerge) in the scenario, year and period. A new
     * mutable set.
     */
    public static Set<String> getNoMergeByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        Set<String> result = new HashSet<>(16);
        QFilter qf = filter(modelId, scenarioId, yearId, periodId).and(new QFilter("isnomerge", "=", Boolean.TRUE));
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergecontrol", "entity", qf.toArray())) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, row.getLong("entity"));
            // Org ids not found among the model's members are skipped.
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                result.add(org.getNumber());
            }
        }
        return result;
    }

    /**
     * Whether the scenario is versioned, i.e. quotes the data of another scenario for the orgs
     * that have no version of their own.
     */
    public static boolean isQuoteScene(long modelId, long sceneId) {
        // A missing or non-true property counts as not versioned.
        return Boolean.TRUE.equals(MemberReader.findScenaMemberById(modelId, sceneId).getProperty("isversioned"));
    }

    /**
     * The scenario a versioned scenario quotes.
     */
    public static long getSrcScene(long modelId, long sceneId) {
        return (Long) MemberReader.findScenaMemberById(modelId, sceneId).getProperty("scenequote.id");
    }

    /**
     * Numbers of the orgs that have their own version in the scenario, year and period.
     */
    public static Set<String> getAllVersionedOrgs(long modelId, long sceneId, long yearId, long periodId) {
        Set<String> result = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_versionedorg", "org.number", filter(modelId, sceneId, yearId, periodId).toArray())) {
            result.add(row.getString("org.number"));
        }
        return result;
    }

    public static boolean isVersionedOrg(long modelId, long sceneId, long yearId, long periodId, Long orgId) {
        // The one org is looked up in MergeEntityService; any result means it has its own version.
        return !MergeEntityService.getInstance().getVersionedOrgs(modelId, sceneId, yearId, periodId, Collections.singleton(orgId)).isEmpty();
    }

    /**
     * Whether the org's data in the scenario is the quoted scenario's, and so cannot be changed
     * there: a versioned scenario and an org without a version of its own.
     */
    public static boolean isQuoteLocked(long modelId, long sceneId, long yearId, long periodId, Long orgId) {
        // The short-circuit means the version lookup runs only for a versioned scenario.
        return isQuoteScene(modelId, sceneId) && !isVersionedOrg(modelId, sceneId, yearId, periodId, orgId);
    }

    private static QFilter filter(Long modelId, Object scenarioId, Object yearId, Object periodId) {
        return new QFilter("model", "=", modelId)
                .and(new QFilter("scenario", "=", scenarioId))
                .and(new QFilter("year", "=", yearId))
                .and(new QFilter("period", "=", periodId));
    }

    /**
     * The elimination processes at a merge node, grouped by the total they roll up to: one group,
     * the processes whose status rolls up to CSTE, in the order of the merge processes
     * ([["ADJ", "EJE"]]).
     */
    public static List<List<String>> getUnitElimProcesses(Long modelId) {
        // Keeps the processes whose parent in CHILD_PROCESS_2_PARENT is CSTE, in
        // ParamConstant.MergeProcess order.
        List<String> processes = new ArrayList<>(2);
        for (String process : ParamConstant.MergeProcess) {
            if ("CSTE".equals(ParamConstant.CHILD_PROCESS_2_PARENT.get(process))) {
                processes.add(process);
            }
        }
        // The result is always exactly one group, possibly empty. The outer list cannot be
        // changed, but the inner list is a new ArrayList.
        return Collections.singletonList(processes);
    }
}
