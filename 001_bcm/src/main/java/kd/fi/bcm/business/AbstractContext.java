package kd.fi.bcm.business;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Common parameters of one piece of work: model, scenario, year and period, with the numbers of
 * those members looked up on demand and free properties the callers pass along.
 */
public abstract class AbstractContext implements Serializable, Cloneable {

    private long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    /**
     * Copied by clone(), so a copy can add properties without touching this context; the values
     * themselves stay shared.
     */
    private Map<String, Object> properties = new HashMap<>(4);
    private SchemeContext sctx;

    public AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    /**
     * Same value as getFyId, boxed.
     */
    public Long getYearId() {
        return fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    /**
     * Looked up on every call; none of the member numbers is kept here.
     */
    public String getModelNum() {
        return MemberReader.findModelNumberById(modelId);
    }

    public String getScenariodNum() {
        return MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
    }

    public String getFyNum() {
        return MemberReader.findFyMemberById(modelId, fyId).getNumber();
    }

    public String getPeriodNum() {
        return MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
    }

    /** The model's scheme, made on the first call and kept, so changes to it last. */
    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = SchemeContext.getInstance(modelId);
        }
        return sctx;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * The cast is unchecked: a key that is absent gives null, and a value of another type fails
     * only where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    @Override
    public Object clone() {
        try {
            // The copy shares the scheme context if it was already made; only the property map is
            // copied below.
            AbstractContext copy = (AbstractContext) super.clone();
            copy.properties = new HashMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
