package kd.fi.bcm.business.convert.util;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * Helpers of currency conversion.
 */
public class ConvertUtil {

    private ConvertUtil() {
    }

    /**
     * The scale converted values of the account get in the currency: the account's own scale when
     * it has one, else the currency's scale in the scenario.
     */
    public static Integer getCurrencyScale(String cubeNumber, String scenarioNumber, String currencyNumber, String accountNumber) {
        return CurrencyScaleHandler.getNewCurrencyScale(MemberReader.findModelIdByNum(cubeNumber), scenarioNumber, currencyNumber, accountNumber);
    }

    /**
     * The rate the exchange type takes from the rate model: 1 for ONE, null for NONE or when the
     * rate is not stored.
     */
    public static BigDecimal getRate(RateModel rateModel, ExchangeEnum exchange) {
        // ONE is answered before the factor is read, so it never depends on the rate model.
        if (exchange == ExchangeEnum.ONE) {
            return BigDecimal.ONE;
        }
        String account = getRateAccount(exchange);
        return account == null ? null : rateModel.getRate(account);
    }

    /**
     * The rate account the exchange type's factor names, e.g. ClosingRate for TERMINAL; null for
     * NONE and ONE.
     */
    public static String getRateAccount(ExchangeEnum exchange) {
        String factor = exchange.getCvtFactor();
        int at = factor.indexOf('@');
        // The account is the text from just after the '@' to the next double quote; a factor with
        // no '@' names no account.
        return at < 0 ? null : factor.substring(at + 1, factor.indexOf('"', at));
    }

    /**
     * Rounds the amount fields of extension data rows as cube cells are rounded when saved: to the
     * scale of the row's account when it has one, else of the row's currency in its scenario.
     * Values that are not numbers are left as they are.
     */
    public static void handleCurrency(String modelNum, DynamicObject[] datas, Set<String> fields) {
        for (DynamicObject data : datas) {
            for (String field : fields) {
                Object value = data.get(field);
                // Nulls and non-numeric values are skipped, so the field keeps whatever it held.
                if (!(value instanceof Number)) {
                    continue;
                }
                // Other number types go through their text, so a double keeps its printed digits,
                // e.g. 0.1 becomes 0.1 rather than the longer binary value new BigDecimal(double)
                // would give.
                BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                // The scale is read for each row because every row may carry its own scenario,
                // currency and account.
                Integer scale = getCurrencyScale(modelNum, data.getString("scenario"), data.getString("currency"), data.getString("account"));
                data.set(field, CurrencyScaleHandler.handleByScaleEnum(amount, scale));
            }
        }
    }
}
