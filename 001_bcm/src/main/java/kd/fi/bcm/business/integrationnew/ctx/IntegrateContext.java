package kd.fi.bcm.business.integrationnew.ctx;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;

/**
 * The context of one org-scheme pair of an integration task. The ledger is read with the org's and
 * period's own numbers; the currency EC (the base currency) is read as no currency.
 */
public class IntegrateContext implements IIntegrateContext {

    private final IntegrateEntity entity;
    private final IntegrateEntity.OrgSchemePair pair;
    private final Map<String, Object> customParams;

    public IntegrateContext(IntegrateEntity entity, IntegrateEntity.OrgSchemePair pair) {
        this.entity = entity;
        this.pair = pair;
        this.customParams = new HashMap<>(entity.getCustomParams());
    }

    @Override
    public Pair<Long, String> getModel() {
        return entity.getModel();
    }

    @Override
    public Pair<Long, String> getSchema() {
        return pair.scheme;
    }

    @Override
    public Pair<Long, String> getScenario() {
        return entity.getScene();
    }

    @Override
    public Pair<Long, String> getOrg() {
        return pair.org;
    }

    @Override
    public Pair<Long, String> getFy() {
        return entity.getYear();
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return entity.getPeriod();
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return pair.currency;
    }

    @Override
    public Pair<Long, String> getMapOrg() {
        return pair.org;
    }

    @Override
    public Pair<Long, String> getMapPeriod() {
        return entity.getPeriod();
    }

    @Override
    public Pair<Long, String> getMapCurrency() {
        return "EC".equals(pair.currency.p2) ? Pair.onePair(0L, "") : pair.currency;
    }

    @Override
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    @Override
    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
