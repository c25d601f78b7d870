package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Dates of year and period members: a year member is numbered "FY" and the year (FY2024), a month
 * "M_M" and its number (M_M01), a quarter "Q_Q" and its number (Q_Q1); any other period covers
 * the year. The number is read from the digits after the prefix, so "M01" and "Q1" read the same.
 */
public class PeriodUtils {

    /**
     * The first and the last day of the period in the year.
     */
    public static Date[] calcStartAndEndDate(long modelId, long yearId, long periodId) {
        // substring(2) drops "FY". A year number not of the form FY plus digits throws
        // NumberFormatException.
        int year = Integer.parseInt(memberNumber("bcm_fymembertree", modelId, yearId).substring(2));
        String period = memberNumber("bcm_periodmembertree", modelId, periodId);
        int firstMonth = 1;
        int months = 12;
        if (period.startsWith("M")) {
            firstMonth = Integer.parseInt(digits(period));
            months = 1;
        } else if (period.startsWith("Q")) {
            // Quarter n starts at month (n-1)*3+1, e.g. Q_Q3 gives 7, July.
            firstMonth = (Integer.parseInt(digits(period)) - 1) * 3 + 1;
            months = 3;
        }
        Calendar cal = Calendar.getInstance();
        // clear() drops the current date and time, so the start is midnight of the first day.
        cal.clear();
        // Calendar months are 0-based, hence firstMonth - 1.
        cal.set(year, firstMonth - 1, 1);
        Date start = cal.getTime();
        // Move to the first day after the period and step back one day, e.g. Q_Q4 2024 runs to
        // 2025-01-01 and then back to 2024-12-31.
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{start, cal.getTime()};
    }

    /**
     * The last day of the period (by number) in the year (by number), e.g. FY2024 and M_M02 give
     * 2024-02-29. The model does not change the dates.
     */
    public static Date getPeriodLastDate(Long modelId, String fyNumber, String periodNumber) {
        int year = Integer.parseInt(fyNumber.substring(2));
        int lastMonth = 12;
        if (periodNumber.startsWith("M")) {
            lastMonth = Integer.parseInt(digits(periodNumber));
        } else if (periodNumber.startsWith("Q")) {
            lastMonth = Integer.parseInt(digits(periodNumber)) * 3;
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // lastMonth is 1-based, so as a 0-based month it is the month after the period. 12 rolls
        // over to January of the next year, and the step back gives the period's last day.
        cal.set(year, lastMonth, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    /**
     * The digits the period number ends with after its prefix: "M_M05" gives "05", "Q_Q1" "1".
     */
    private static String digits(String period) {
        // Only the leading non-digits are removed. Anything after the digits stays, and parseInt
        // then throws.
        return period.replaceFirst("^\\D+", "");
    }

    private static String memberNumber(String entity, long modelId, long memberId) {
        // The filter includes the model, so a member of another model counts as not found.
        DynamicObject member = QueryServiceHelper.queryOne(entity, "number",
                new QFilter[]{new QFilter("id", "=", memberId), new QFilter("model", "=", modelId)});
        if (member == null) {
            throw new IllegalArgumentException(String.format("member %s not found in %s", memberId, entity));
        }
        return member.getString("number");
    }

    /**
     * The year before the year member (FY2024 gives FY2023), when the model has it.
     */
    public static Optional<String> getLastYear(String modelNum, String year) {
        // FY2024 gives FY2023. An id of 0 or less from MemberReader means the model has no such
        // year.
        String last = "FY" + (Integer.parseInt(year.substring(2)) - 1);
        return MemberReader.findFyMemberByNum(modelNum, last).getId() > 0 ? Optional.of(last) : Optional.empty();
    }

    /**
     * The year and period before the period of the year: M_M05 gives M_M04 of the same year, M_M01
     * gives M_M12 of the year before (Q_Q1: Q_Q4), or nulls when crossing the year is not allowed or
     * the model has no year before.
     */
    public static String[] getLastPeriodIncludeYear(String modelNum, String year, String period, boolean crossYear) {
        String digits = digits(period);
        // The prefix is everything before the digits, e.g. "M_M05" gives "M_M".
        String prefix = period.substring(0, period.length() - digits.length());
        int number = Integer.parseInt(digits);
        if (number > 1) {
            // Zero padding is kept when the number had two or more digits: "M_M10" gives "M_M09",
            // and "Q_Q2" gives "Q_Q1".
            return new String[]{year, prefix + String.format(digits.length() > 1 ? "%02d" : "%d", number - 1)};
        }
        // Without crossYear, the first period has no predecessor, even when the model has the year
        // before.
        Optional<String> lastYear = crossYear ? getLastYear(modelNum, year) : Optional.empty();
        if (!lastYear.isPresent()) {
            return new String[]{null, null};
        }
        // Any prefix not starting with Q is taken as months and gets 12.
        return new String[]{lastYear.get(), prefix + (prefix.startsWith("Q") ? "4" : "12")};
    }

    /**
     * The period before the period of the year (see getLastPeriodIncludeYear), empty when there is
     * none.
     */
    public static Optional<String> getLastPeriod(String modelNum, String year, String period, boolean crossYear) {
        // Only the period is returned, so the caller cannot tell whether the year was crossed.
        return Optional.ofNullable(getLastPeriodIncludeYear(modelNum, year, period, crossYear)[1]);
    }

    /**
     * Whether the period is the first of its year (M_M01, Q_Q1).
     */
    public static boolean isFirstPeriod(String modelNum, String periodNum) {
        // Only the digits are compared; the prefix is not checked.
        return Integer.parseInt(digits(periodNum)) == 1;
    }

    /**
     * A year as a formula writes it made concrete: CurrentYear the current year, LastYear the one
     * before; any other text is taken as a year member, empty when the model has none.
     */
    public static Optional<String> trans2SpecificFy(String modelNum, String currentYear, String year) {
        if ("CurrentYear".equals(year)) {
            return Optional.of(currentYear);
        }
        if ("LastYear".equals(year)) {
            return getLastYear(modelNum, currentYear);
        }
        // An id of 0 or less means the model has no such year member.
        return MemberReader.findFyMemberByNum(modelNum, year).getId() > 0 ? Optional.of(year) : Optional.empty();
    }

    /**
     * A period as a formula writes it made concrete: CurrentPeriod the current period; any other
     * text is taken as a period member, empty when the model has none.
     */
    public static Optional<String> trans2SpecificPeriod(String modelNum, String currentPeriod, String period, boolean isMonth) {
        if ("CurrentPeriod".equals(period)) {
            return Optional.of(currentPeriod);
        }
        // An id of 0 or less means the model has no such period member.
        return MemberReader.findPeriodMemberByNum(modelNum, period).getId() > 0 ? Optional.of(period) : Optional.empty();
    }

    /**
     * The ids of the periods the scenario is set to cover (its "period" list); empty when the
     * scenario of the model has none or is not found.
     */
    public static java.util.Set<Long> getPeriodByScene(long modelId, long sceneId) {
        // A LinkedHashSet keeps the scenario's order and drops repeated ids.
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        DynamicObject scene = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,period",
                new QFilter[]{new QFilter("id", "=", sceneId), new QFilter("model", "=", modelId)});
        if (scene == null || scene.getDynamicObjectCollection("period") == null) {
            return ids;
        }
        for (DynamicObject period : scene.getDynamicObjectCollection("period")) {
            Object value = period.get("fbasedataid");
            // fbasedataid can come loaded as the base-data object or as its bare id; both give the
            // id.
            ids.add(value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : period.getLong("fbasedataid"));
        }
        return ids;
    }
}
