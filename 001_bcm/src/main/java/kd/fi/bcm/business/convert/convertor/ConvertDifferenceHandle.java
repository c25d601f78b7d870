package kd.fi.bcm.business.convert.convertor;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules of conversion difference settings.
 */
public class ConvertDifferenceHandle {

    /**
     * Whether a setting with these effective rows (effectiveyear, effectiveperiod, applytype) applies in the year
     * and period. No rows: it always applies. A row with applytype "1" applies in its year and period only; any
     * other row from its year and period on (later years by their place in yearIdsList, the same year from
     * its period's dseq on).
     */
    public static boolean isApply(long year, long period, List<DynamicObject> effectives, List<Long> yearIdsList) {
        if (effectives == null || effectives.isEmpty()) {
            return true;
        }
        for (DynamicObject effective : effectives) {
            long fromYear = effective.getLong("effectiveyear.id");
            long fromPeriod = effective.getLong("effectiveperiod.id");
            // Rows are tried in order and the first match returns true. A year absent from
            // yearIdsList has index -1, so it never counts as later than a listed year.
            if ("1".equals(effective.getString("applytype"))) {
                if (fromYear == year && fromPeriod == period) {
                    return true;
                }
            } else if (yearIdsList.indexOf(year) > yearIdsList.indexOf(fromYear)
                    || fromYear == year && periodSeq(period) >= periodSeq(fromPeriod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown period counts as dseq 0. Each call is one query, so a same-year row costs two.
     */
    private static int periodSeq(long period) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter("id", "=", period).toArray());
        return row == null ? 0 : row.getInt("dseq");
    }
}
