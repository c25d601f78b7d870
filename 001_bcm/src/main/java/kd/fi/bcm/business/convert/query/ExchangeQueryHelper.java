package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * Reads the exchange rates (bcm_exchagerate) that conversions use. Rates kept for the scenario
 * and rates shared by all scenarios (scene 0) both count.
 */
public class ExchangeQueryHelper {

    /** The model's preset rate schema, used by orgs that have no rates of their own. */
    private static final String PRESET_SCHEMA = "RatePreset";

    private ExchangeQueryHelper() {
    }

    /**
     * Rate account number -> field of bcm_exchagerate, for every rate a conversion can name.
     */
    private static Map<String, String> rateAccountFields() {
        // Linked map, so fields keep enum order and the select list is built the same way each
        // call.
        Map<String, String> fields = new LinkedHashMap<>(32);
        for (ExchangeEnum e : ExchangeEnum.values()) {
            String account = ConvertUtil.getRateAccount(e);
            // Exchange types without a rate account are left out and cannot be read from a
            // RateModel.
            if (account != null) {
                fields.put(account, ExchageRateServiceHelper.getRateAccountField(account));
            }
        }
        return fields;
    }

    /**
     * All rates of the model for the scenario, year and period, by rate schema.
     */
    public static ModelRate getModeRate(BaseData baseData) {
        Long modelId = baseData.getModel().id;
        ModelRate modelRate = new ModelRate(MemberReader.findEntityMemberByNum(baseData.getModel().number, PRESET_SCHEMA).getId());
        Map<String, String> fields = rateAccountFields();
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("scene", "in", new Long[]{baseData.getScene().id, 0L}))
                .and(new QFilter("fy", "=", baseData.getYear().id))
                .and(new QFilter("period", "=", baseData.getPeriod().id));
        // The entity, source and target numbers key the schemas and currency pairs; the rest are
        // the rate fields.
        String selects = "entity.id,entity.number,source.number,target.number," + String.join(",", fields.values());
        // shared rates (scene 0) come first so that rates kept for the scenario take precedence
        for (DynamicObject row : QueryServiceHelper.query("bcm_exchagerate", selects, filter.toArray(), "scene asc")) {
            // Only non-null fields are put, so a rate never stored stays absent and reads as null.
            Map<String, BigDecimal> rates = new HashMap<>(fields.size());
            fields.forEach((account, field) -> {
                if (row.get(field) != null) {
                    rates.put(account, row.getBigDecimal(field));
                }
            });
            // addRates replaces the map of a currency pair. A scenario row, read after the shared
            // one, therefore wins for the same entity and pair.
            modelRate.getOrCreate(row.getLong("entity.id"), row.getString("entity.number"))
                    .addRates(row.getString("source.number"), row.getString("target.number"), rates);
        }
        return modelRate;
    }

    /**
     * The rates from source to target currency for the org; EMPTY_RATE_MODEL when none exist.
     */
    public static RateModel getRateData(BaseData baseData, SimpleVo org, String sourceCurrency, String targetCurrency) {
        // Each call queries all of the model's rates for the period again.
        return getModeRate(baseData).getRateSchema(org.id).getRateModelBySrcTgt(sourceCurrency, targetCurrency);
    }

    /**
     * Whether the org converts at all: its rate schema holds rates for the period.
     */
    public static boolean getAutoConvert(BaseData baseData, Long orgId) {
        // Falls back to the preset schema, so an org without rates of its own still converts when
        // the preset holds rates.
        return !getModeRate(baseData).getRateSchema(orgId).isEmpty();
    }
}
