package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The rates of one rate schema (an exchange-rate entity) for one scenario, year and period.
 */
public class RateSchema {

    private final String number;
    /** "source|target" -> rate account -> rate */
    private final Map<String, Map<String, BigDecimal>> rates = new HashMap<>(8);

    public RateSchema(String number) {
        this.number = number;
    }

    public void addRates(String source, String target, Map<String, BigDecimal> accountRates) {
        // The key is "source|target", e.g. "USD|CNY". Adding the same pair again replaces its
        // rates.
        rates.put(source + "|" + target, accountRates);
    }

    public boolean isEmpty() {
        return rates.isEmpty();
    }

    /**
     * The rates from source to target; the reverse rates, divided by, when only those are stored;
     * EMPTY_RATE_MODEL when neither is.
     */
    public RateModel getRateModelBySrcTgt(String source, String target) {
        // A direct pair wins over a reverse one when both are stored.
        Map<String, BigDecimal> direct = rates.get(source + "|" + target);
        if (direct != null) {
            return new RateModel(number + "|" + source + "|" + target, true, direct);
        }
        Map<String, BigDecimal> reverse = rates.get(target + "|" + source);
        if (reverse != null) {
            // The tag keeps the stored direction. A CNY->USD lookup served by USD->CNY rates gets
            // tag "<schema>|USD|CNY".
            return new RateModel(number + "|" + target + "|" + source, false, reverse);
        }
        return RateModel.EMPTY_RATE_MODEL;
    }
}
