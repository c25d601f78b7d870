/*
 * Maintains investment-change status records and offers numeric helpers for investment amounts.
 * One method marks every status record of a model starting on or after the earliest investment
 * date as false. Another replaces a period's records with a fresh one whose status is true and
 * whose start and end dates come from the period. The remaining methods convert loosely typed
 * values to double, Integer or BigDecimal with null and parse-failure defaults, and check amount
 * digits and percentage range.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvestUtils {

    public static final BigDecimal HUNDRED = new BigDecimal("100");


    /**
     * 更新投资变动状态
     *
     * @param modelId
     * @param entryEntity
     */
    public static void updateInvChangeStatus(long modelId, DynamicObject[] entryEntity) {
        if (entryEntity.length > 0){
            QFilter filters = QFilter.of("modelid = ?", modelId);
            Date early = null;
            // Finds the earliest investdate: with entries dated D1 and an earlier D2, early ends
            // as D2 whatever their order.
            for (DynamicObject entry : entryEntity) {
                Date investDate = entry.getDate("investdate");
                if (early == null){
                    early = investDate;
                }else {
                    if (early.after(investDate)){
                        early = investDate;
                    }
                }
            }
            QFilter orFilter = QFilter.of("starttime >= ?", early);
            DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invchangestatus", "id, status", filters.and(orFilter).toArray());
            if (load.length > 0){
                // Only id and status were loaded; every matched record is set to false before one
                // batch save.
                Stream.of(load).forEach(v -> v.set("status", false));
                SaveServiceHelper.save(load);
            }
        }
    }

    /**
     * 删除投资变动状态数据
     *
     * @param model 模型id
     * @param scenario 场景id
     * @param year 年度id
     * @param period 期间id
     */
    public static void deleteInvChangeStatus(long model, long scenario, long year, long period) {
        QFBuilder qfBuilder = new QFBuilder("modelid", "=", model);
        qfBuilder.add("scenarioid", "=", scenario);
        qfBuilder.add("fyid", "=", year);
        qfBuilder.add("periodid", "=", period);
        // The same filter on model, scenario, year and period drives both the existence check and
        // the delete, so every matching record is removed before the new one is added.
        if (QueryServiceHelper.exists("bcm_invchangestatus", qfBuilder.toArray())) {
            DeleteServiceHelper.delete("bcm_invchangestatus", qfBuilder.toArray());
        }

        // 再新增一条该期间的状态单据
        ORM orm = ORM.create();
        DynamicObject dyna = orm.newDynamicObject("bcm_invchangestatus");
        // Index 0 is stored as starttime and index 1 as endtime.
        Date[] from2End = PeriodUtils.calcStartAndEndDate(model, year, period);
        dyna.set("id", GlobalIdUtil.genGlobalLongId());
        dyna.set("modelid", model);
        dyna.set("scenarioid", scenario);
        dyna.set("fyid", year);
        dyna.set("periodid", period);
        dyna.set("starttime", from2End[0]);
        dyna.set("endtime", from2End[1]);
        dyna.set("status", true);

        SaveServiceHelper.save(dyna.getDataEntityType(), new Object[]{dyna});
    }

    /**
     * 整数数字位数大于13 或者小数点后大于6
     *
     * @param investAmount
     * @return  true: 合法   false:越界
     */
    public static boolean checkAmountOutOfRange(BigDecimal investAmount){
        BigDecimal decimalNum = investAmount;
        int scale = decimalNum.scale();
        // Scale counts digits after the point, and precision minus scale counts integer digits.
        // 12345.678901 has precision 11 and scale 6, so 5 integer digits and true, while 1.1234567
        // (scale 7) gives false. Trailing zeros count, so 1.0000000 also fails.
        int precision = decimalNum.precision() - decimalNum.scale();

        return scale <= 6 && precision <= 13 ? true : false;

    }

    /**
     * 转换大数字为double型
     * @param investAmount
     * @return
     */
    public static double convertToDouble(Object investAmount){
        // Parses through toString, so a non-numeric value throws NumberFormatException; null
        // yields 0.0.
        return investAmount == null ? BigDecimal.ZERO.doubleValue() : new BigDecimal(investAmount.toString()).doubleValue();
    }

    /**
     * 对象转换成整型
     * @param investAmount
     * @return  无转换结果,返回默认值
     */
    public static Integer convertToInteger(Object investAmount,Integer defaultVal){
        Integer bic = null;
        try {
            // Integer.parseInt rejects decimals and blanks, so "12.0" or "" fall back to
            // defaultVal, as does null.
            bic = investAmount == null ? null : Integer.parseInt(investAmount.toString());
        } catch (Exception e) {
            // 无法转换时使用默认值
        }
        return bic == null ? defaultVal : bic;
    }



    /**
     * 判断double是否为0
     * @param investAmount
     * @return
     */
    public static boolean isNullDouble(Double investAmount){
        // The argument must not be null, as compareTo is called on it.
        return investAmount.compareTo(0d) == 0;
    }

    /**
     * 转换大数字为BigDecimal型
     * @param investAmount
     * @return
     */
    public static BigDecimal convertToBigDecimal(Object investAmount){
        BigDecimal bic = BigDecimal.ZERO;
        try {
            // Reparsing the plain string turns "1E+3" into 1000. The finally block then strips
            // trailing zeros, so "12.500" becomes 12.5 and 1000 becomes 1E+3 with scale -3.
            // Non-numeric input returns null.
            bic = investAmount == null ? BigDecimal.ZERO : new BigDecimal(new BigDecimal(investAmount.toString()).toPlainString());
        } catch (Exception e) {
            bic = null;
        }finally {
            bic = bic == null ? null : bic.stripTrailingZeros();
        }
        return bic;
    }

    /**
     * 获取整数位的数量
     * @return
     */
    public static int getIntegerDigits(BigDecimal number) {
        // 去掉符号和小数末尾的零
        String numberStr = number.abs().stripTrailingZeros().toPlainString();
        // With sign and trailing zeros removed, -123.4500 becomes "123.45" and gives 3. 0.5 gives
        // 1 because the leading zero counts, and 1000 gives 4 because toPlainString writes no
        // exponent.
        int index = numberStr.indexOf('.');
        if (index == -1) {
            return numberStr.length();
        } else {
            return index;
        }
    }


    public static boolean isPercentNum(BigDecimal num) {
        //0到100之间（含边界）
        if (num != null) {
            // Both bounds are inclusive: 0 and 100 return true, while 100.01 and -0.01 return
            // false.
            return num.compareTo(new BigDecimal(100)) <= 0 && num.compareTo(new BigDecimal(0)) >= 0;
        }
        return false;
    }
}
