package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dates of year and period members: a year member is numbered "FY" and the year (FY2024), a month
 * "M" and its number (M01), a quarter "Q" and its number (Q1); any other period covers the year.
 */
public class PeriodUtils {

    /**
     * The first and the last day of the period in the year.
     */
    public static Date[] calcStartAndEndDate(long modelId, long yearId, long periodId) {
        int year = Integer.parseInt(memberNumber("bcm_fymembertree", modelId, yearId).substring(2));
        String period = memberNumber("bcm_periodmembertree", modelId, periodId);
        int firstMonth = 1;
        int months = 12;
        if (period.startsWith("M")) {
            firstMonth = Integer.parseInt(period.substring(1));
            months = 1;
        } else if (period.startsWith("Q")) {
            firstMonth = (Integer.parseInt(period.substring(1)) - 1) * 3 + 1;
            months = 3;
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, firstMonth - 1, 1);
        Date start = cal.getTime();
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{start, cal.getTime()};
    }

    private static String memberNumber(String entity, long modelId, long memberId) {
        DynamicObject member = QueryServiceHelper.queryOne(entity, "number",
                new QFilter[]{new QFilter("id", "=", memberId), new QFilter("model", "=", modelId)});
        if (member == null) {
            throw new IllegalArgumentException(String.format("member %s not found in %s", memberId, entity));
        }
        return member.getString("number");
    }
}
