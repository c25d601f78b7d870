package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cycle tables (bcm_cycletable): a set of report templates filled together (entry tmplentry).
 */
public class CycleTablesServiceHelper {

    /** The templates each of these cycle tables of the model holds, by cycle table id. */
    public static Map<Long, Set<Long>> getTmplDisCycleTablesDetail(Long modelId, Set<Long> cycleIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("id", "in", cycleIds));
        // Ids that are not found, or that belong to another model, are absent from the map.
        Map<Long, Set<Long>> map = new HashMap<>(cycleIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_cycletable", "id,tmplentry.template as template", filter.toArray())) {
            // The entry is joined, so there is one row per template. A cycle table with no
            // templates gives one row with a null template and maps to an empty set.
            Set<Long> templates = map.computeIfAbsent(row.getLong("id"), k -> new HashSet<>());
            if (row.get("template") != null) {
                templates.add(row.getLong("template"));
            }
        }
        return map;
    }
}
