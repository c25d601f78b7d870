package kd.fi.bcm.business.carry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Where a year's carried-forward data comes from: by default the last period of the year before; an org may have
 * its own source period (bcm_entitycarryperiod: model, scenario, year, period, entity, carryperiod number).
 */
public class CarryServiceHelper {

    /**
     * The default source of the version: left the source period id, right the source year number.
     */
    public static Pair<Long, String> getCarryLast(long modelId, long scenarioId, long yearId, long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Every period of a year gets the same default source: the period before M_M01 of that
        // year, with its year. Index 0 is the year number and index 1 the period number.
        String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(modelNum, MemberReader.findFyMemberById(modelNum, yearId).getNumber(), "M_M01", true);
        return Pair.of(MemberReader.findPeriodMemberByNum(modelNum, yearAndPeriod[1]).getId(), yearAndPeriod[0]);
    }

    /**
     * The orgs among the given ones that have their own source period in the version: org id -> period number.
     */
    public static Map<Long, String> getBatchEntityCarryLast(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds) {
        // The version must match exactly. Orgs without a row are left out of the result and fall
        // back to the default source.
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("scenario", "=", scenarioId))
                .and(new QFilter("year", "=", yearId)).and(new QFilter("period", "=", periodId)).and(new QFilter("entity", "in", orgIds));
        Map<Long, String> result = new HashMap<>(16);
        QueryServiceHelper.query("bcm_entitycarryperiod", "entity,carryperiod", qf.toArray())
                .forEach(row -> result.put(row.getLong("entity"), row.getString("carryperiod")));
        return result;
    }
}
