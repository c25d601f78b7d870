package kd.fi.bcm.business.period;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Period status of organizations. A row of bcm_orgperiodstatus holds, for a model, scenario, year
 * and period, the organization ("entity", an entity member) and one flag per status kind
 * ("datastatus" for data, "entrystatus" for entry bills): true while the period is open.
 */
public class PeriodSettingHelper {

    private static final String ENTITY = "bcm_orgperiodstatus";

    /**
     * Whether the organization's period is open for the status kind.
     */
    public static boolean checkPeriodStatus(long modelId, String orgNumber, long scenarioId, long yearId, long periodId, String statusField) {
        // The period counts as open only if the org has a row with the flag true. An org with no
        // row reads as closed.
        return batchSelectPeriodStatusOpen(modelId, Collections.singleton(orgNumber), scenarioId, yearId, periodId, statusField)
                .contains(orgNumber);
    }

    /**
     * Whether the organization's data period (p1) and adjustment period (p2) are open.
     */
    public static Pair<Boolean, Boolean> batchSelectPeriodStatusOpenbyUntreated(long modelId, String orgNumber, long scenarioId, long yearId, long periodId) {
        // One query per status kind. Each part is false when its flag is false or when the org has
        // no row.
        return Pair.onePair(checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "datastatus"),
                checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "entrystatus"));
    }

    /**
     * The numbers of those organizations whose period is open for the status kind.
     */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId, String statusField) {
        DynamicObjectCollection rows = queryByStatus(modelId, orgNumbers, scenarioId, yearId, periodId, statusField, Boolean.TRUE);
        // Several rows for one org collapse into one number in the set.
        Set<String> open = new HashSet<>(orgNumbers.size());
        for (DynamicObject row : rows) {
            // Only numbers that have an open row come back, so every result is one of orgNumbers.
            open.add(row.getString("entity.number"));
        }
        return open;
    }

    /**
     * Those organizations, among the given numbers, whose period has a status row with the status
     * kind closed (number -> false); organizations never opened have no row and are left out.
     */
    public static Map<String, Boolean> batchQueryOrgPeriodStatusOnlyClose(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId, String statusField) {
        // Rows with the flag true are not read. A missing key therefore means either open or no
        // row at all, and this map can't tell the two apart.
        DynamicObjectCollection rows = queryByStatus(modelId, orgNumbers, scenarioId, yearId, periodId, statusField, Boolean.FALSE);
        Map<String, Boolean> closed = new HashMap<>(orgNumbers.size());
        for (DynamicObject row : rows) {
            // The value is always false; only whether a key is present carries information.
            closed.put(row.getString("entity.number"), Boolean.FALSE);
        }
        return closed;
    }

    /**
     * The status rows (entity.number) of the given organizations whose status kind is the given flag.
     */
    private static DynamicObjectCollection queryByStatus(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId,
            String statusField, Boolean status) {
        // All five conditions must hold, so a row of another scenario, year or period is never
        // seen.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "=", scenarioId));
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("entity.number", "in", orgNumbers));
        filter.and(new QFilter(statusField, "=", status));
        // Only entity.number is read, and callers use it as the org key.
        return QueryServiceHelper.query(ENTITY, "entity.number", filter.toArray());
    }
}
