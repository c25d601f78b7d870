package kd.fi.bcm.business.integrationnew.ctx;

import kd.fi.bcm.common.Pair;

/**
 * 集成上下文：一个组织按一个方案采集一个期间时，服务、取数和输出共用的信息。
 * The id and number of each member; the Map* members are the source-side values the ledger is
 * read with.
 */
public interface IIntegrateContext {

    Pair<Long, String> getModel();

    Pair<Long, String> getSchema();

    Pair<Long, String> getScenario();

    Pair<Long, String> getOrg();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getCurrency();

    Pair<Long, String> getMapOrg();

    Pair<Long, String> getMapPeriod();

    Pair<Long, String> getMapCurrency();

    Object getCustomParam(String key);

    void putCustomParam(String key, Object value);
}
