package kd.fi.bcm.business.sql.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Query conditions shared by the period-bound bills of a model.
 */
public class QCfilterUtils {

    /**
     * The year and period conditions ("fy", "period") of a bill. With PeriodTypeEnum.PRE the
     * period before the given one is read: the previous month or quarter (M_M01 and Q_Q1 fall back
     * to M_M12 and Q_Q4 of the year before), and for any other period the same period of the year before.
     * A previous year or period missing from the model matches no rows (id 0).
     */
    public static QFBuilder getFyAndPeriodFilter(String modelId, String yearId, String periodId, String type) {
        // The ids must be numeric text; any other type uses them unchanged.
        long fyId = Long.parseLong(yearId);
        long perId = Long.parseLong(periodId);
        if (PeriodTypeEnum.PRE.getIndex().equals(type)) {
            long model = Long.parseLong(modelId);
            String fyNumber = memberNumber("bcm_fymembertree", model, fyId);
            String periodNumber = memberNumber("bcm_periodmembertree", model, perId);
            // Strips the trailing digits: "M_M01" gives prefix "M_M" and digits "01".
            String prefix = periodNumber.replaceAll("\\d+$", "");
            String digits = periodNumber.substring(prefix.length());
            // 12 for months and 4 for quarters; any other prefix is treated as a yearly period.
            int last = prefix.endsWith("M") ? 12 : prefix.endsWith("Q") ? 4 : 0;
            int no = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            // The first month or quarter, or any other kind of period, reads from the year before.
            if (last == 0 || no <= 1) {
                // The year number is read as two characters followed by the year, e.g. "FY2024"
                // becomes "FY2023".
                String year = fyNumber.substring(2);
                String preYear = String.valueOf(Integer.parseInt(year) - 1);
                fyId = memberId("bcm_fymembertree", model, fyNumber.substring(0, 2) + preYear);
            }
            if (last > 0) {
                // Wraps the first period to the last, e.g. 1 becomes 12, otherwise steps back one,
                // e.g. 3 becomes 2.
                int preNo = no <= 1 ? last : no - 1;
                String preDigits = String.valueOf(preNo);
                // Pads to the original width, e.g. "01" with preNo 12 gives "12", and with preNo 3
                // gives "03".
                while (preDigits.length() < digits.length()) {
                    preDigits = "0" + preDigits;
                }
                perId = memberId("bcm_periodmembertree", model, prefix + preDigits);
            }
        }
        return new QFBuilder("fy", "=", fyId).add("period", "=", perId);
    }

    private static String memberNumber(String entity, long modelId, long id) {
        DynamicObject member = QueryServiceHelper.queryOne(entity, "number",
                new QFilter[]{new QFilter("id", "=", id), new QFilter("model", "=", modelId)});
        return member == null ? "" : member.getString("number");
    }

    private static long memberId(String entity, long modelId, String number) {
        DynamicObject member = QueryServiceHelper.queryOne(entity, "id",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
        // A missing member gives 0, so the filter then matches no rows.
        return member == null ? 0L : member.getLong("id");
    }
}
