package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;

/**
 * The context of one calculation: the model, year, period and scenario it is bound to.
 */
public class CalContext implements ICalContext {

    private final String modelNum;
    private final Long modelId;
    private final Long fyId;
    private final Long periodId;
    private final Long scenarioId;
    private final Map<String, Object> properties = new HashMap<>(8);
    private IExternalDataProvider externalDataProvider;

    public CalContext(String modelNum, Long modelId, Long fyId, Long periodId, Long scenarioId) {
        this.modelNum = modelNum;
        this.modelId = modelId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
    }

    @Override
    public void setExternalDataProvider(IExternalDataProvider provider) {
        this.externalDataProvider = provider;
    }

    @Override
    public IExternalDataProvider getExternalDataProvider() {
        return externalDataProvider;
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }
}
