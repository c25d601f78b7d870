package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Helpers of the dynamic shareholding ratios.
 */
public class InvDynamicStockRatioHelper {

    private InvDynamicStockRatioHelper() {
    }

    /**
     * The orgs at the highest level among the given ones, the level counting down from the root
     * (the deepest orgs), in the given order.
     */
    public static Collection<IDNumberTreeNode> findHighLevel(List<IDNumberTreeNode> orgs) {
        // The level is the number of orgs above; e.g. root, A, B gives B level 2. An empty list
        // gives 0 and an empty result.
        int highLevel = orgs.stream().mapToInt(InvDynamicStockRatioHelper::level).max().orElse(0);
        List<IDNumberTreeNode> result = new ArrayList<>(2);
        for (IDNumberTreeNode org : orgs) {
            if (level(org) == highLevel) {
                result.add(org);
            }
        }
        return result;
    }

    private static int level(IDNumberTreeNode org) {
        int level = 0;
        // A node with no parent (the root) is level 0.
        for (IDNumberTreeNode node = org.getParent(); node != null; node = node.getParent()) {
            level++;
        }
        return level;
    }

    /**
     * The group change-type rows of the merge orgs in the scenario, year and period, with the given
     * fields; only those in the given statuses when any are given.
     */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
                                                                     List<String> statuses, Collection<Long> mergeIds,
                                                                     String selectFields) {
        QFBuilder qf = new QFBuilder("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("merge", "in", mergeIds);
        qf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        // An empty status list means no status filter: rows of every status come back.
        if (!statuses.isEmpty()) {
            qf.add("status", "in", statuses);
        }
        return QueryServiceHelper.query("bcm_dynamicstockratio", selectFields, qf.toArray());
    }

    /** As above, for one merge org. */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
                                                                     List<String> statuses, Long mergeId, String selectFields) {
        return loadGroupChangeTypeRelation(scenarioId, yearId, periodId, statuses, java.util.Collections.singletonList(mergeId), selectFields);
    }

    /** Saves new rows, with the ids they already carry. */
    public static void newAddSave(Set<DynamicObject> rows) {
        saveRows(rows);
    }

    /** Writes the rows over the stored rows of the same id. */
    public static void updateDynStockRadioInfo(Set<DynamicObject> rows) {
        updateRows("bcm_dynamicstockratio", rows);
    }

    static void saveRows(Set<DynamicObject> rows) {
        // An empty set saves nothing.
        if (!rows.isEmpty()) {
            // Member ids become references first, so rows given with plain ids are stored the same
            // way stored rows hold them.
            rows.forEach(InvDynamicStockRatioHelper::toReferences);
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** The members of a ratio row given by id become references to their rows, as stored rows hold them. */
    private static void toReferences(DynamicObject row) {
        String[][] refs = {{"orgunit", "bcm_entitymembertree"}, {"merge", "bcm_entitymembertree"},
                {"investeecompany", "bcm_entitymembertree"}, {"shareholder", "bcm_icmembertree"}, {"invchangetype", "bcm_invchangetype"}};
        for (String[] ref : refs) {
            Object value = row.get(ref[0]);
            // Only non-zero numeric ids are looked up; 0, references and ids with no stored member
            // stay as they are.
            if (value instanceof Number && ((Number) value).longValue() != 0L) {
                DynamicObject member = BusinessDataServiceHelper.loadSingle(((Number) value).longValue(), ref[1]);
                if (member != null) {
                    row.set(ref[0], member);
                }
            }
        }
    }

    /**
     * Each stored row takes the values of the row of its id, but for the paths ("a.b") a query
     * read along; a row whose stored row is gone is saved as it is.
     */
    static void updateRows(String entity, Set<DynamicObject> rows) {
        List<DynamicObject> toSave = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // One load per row, by the row's id.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(row.getLong("id"), entity);
            if (stored == null) {
                toSave.add(row);
                continue;
            }
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                // Keys with a dot are paths a query read along, not fields of the stored row, so
                // they are not copied.
                if (e.getKey().indexOf('.') < 0) {
                    stored.set(e.getKey(), e.getValue());
                }
            }
            toSave.add(stored);
        }
        // Runs after copying, so ids copied onto a stored row also become references.
        toSave.forEach(InvDynamicStockRatioHelper::toReferences);
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}
