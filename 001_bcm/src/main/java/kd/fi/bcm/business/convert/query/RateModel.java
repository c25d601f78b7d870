package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

/**
 * The rates for converting one source currency into one target currency, by rate account number
 * (ClosingRate, AverageRate, ...). A rate stored from source to target is multiplied; one found
 * only the other way round (target to source) is divided by.
 */
public class RateModel {

    /**
     * Shared instance: it multiplies and holds no rates, so getRate gives null for every account.
     */
    public static final RateModel EMPTY_RATE_MODEL = new RateModel("", true, Collections.emptyMap());

    private final String tag;
    private final boolean multiply;
    private final Map<String, BigDecimal> rates;

    public RateModel(String tag, boolean multiply, Map<String, BigDecimal> rates) {
        this.tag = tag;
        this.multiply = multiply;
        // The rate map is kept as passed in, not copied.
        this.rates = rates;
    }

    /**
     * Tells this rate apart from other source/target rates: rate schema, source and target.
     */
    public String getTag() {
        return tag;
    }

    public boolean isMultiply() {
        return multiply;
    }

    /**
     * The rate of the rate account; null when none is stored.
     */
    public BigDecimal getRate(String rateAccount) {
        return rates.get(rateAccount);
    }
}
