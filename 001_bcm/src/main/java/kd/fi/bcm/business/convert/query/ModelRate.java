package kd.fi.bcm.business.convert.query;

import java.util.HashMap;
import java.util.Map;

/**
 * All rate schemas of a model for one scenario, year and period, keyed by the id of their
 * exchange-rate entity. An org uses the schema stored under its own id, or else the model's
 * preset schema.
 */
public class ModelRate {

    private final Map<Long, RateSchema> schemas = new HashMap<>(8);
    private final Long presetId;

    public ModelRate(Long presetId) {
        this.presetId = presetId;
    }

    public RateSchema getOrCreate(Long entityId, String number) {
        // The schema keeps the number of the first row read for its entity.
        return schemas.computeIfAbsent(entityId, k -> new RateSchema(number));
    }

    public RateSchema getRateSchema(Long orgId) {
        // Tries the org's own schema first, then the preset. With neither, the result is an empty
        // schema whose lookups all give EMPTY_RATE_MODEL.
        RateSchema schema = schemas.get(orgId);
        if (schema == null) {
            schema = schemas.get(presetId);
        }
        return schema == null ? new RateSchema("") : schema;
    }
}
