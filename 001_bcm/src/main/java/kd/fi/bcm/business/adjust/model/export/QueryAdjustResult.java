/*
 * Splits a query's results into one QueryAdjustChildResult per fiscal-year/period key and forwards
 * each call to the matching child. Children are created on first touch, read methods included, so
 * asking about an unknown key adds an empty child. That child reports success, no organizations
 * and no IDs.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * <p>
 * 查询结果集合
 * <br/>
 * <br/>
 *
 */
public class QueryAdjustResult {

    /**
     * fy2Period 调整单待处理结果集
     */
    private final Map<String, QueryAdjustChildResult> dics =  new ConcurrentHashMap<>(16);

    /**
     * computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent callers for one key share a
     * single child.
     */
    private QueryAdjustChildResult getQueryAdjustChildResult(String fy2PeriodKey) {
        return dics.computeIfAbsent(fy2PeriodKey,  key -> new QueryAdjustChildResult());
    }

    public void populate(String fy2PeriodKey, Set<String> belongOrgs, IDynamicObjectModel adjust) {
        getQueryAdjustChildResult(fy2PeriodKey).populate(belongOrgs, adjust);
    }

    public void populateErrorLog(String fy2PeriodKey, String errorLog) {
        getQueryAdjustChildResult(fy2PeriodKey).populateErrorLog(errorLog);
    }

    public void cacheEntryDataSet(String fy2PeriodKey, DataSet ds) {
        getQueryAdjustChildResult(fy2PeriodKey).cacheEntryDataSet(ds);
    }

    public List<Pair<IDynamicObjectModel, List<Row>>> search(String fy2PeriodKey, String belongOrg) {
        return getQueryAdjustChildResult(fy2PeriodKey).search(belongOrg);
    }

    /**
     * True when every child has no adjustment IDs, and also true when no child exists yet.
     */
    public boolean isEmpty() {
        return dics.values().stream().allMatch(QueryAdjustChildResult::isEmpty);
    }

    public boolean isEmpty(String fy2PeriodKey, String belongOrg) {
        return getQueryAdjustChildResult(fy2PeriodKey).isEmpty(belongOrg);
    }

    public String getErrorLog(String fy2PeriodKey) {
        return getQueryAdjustChildResult(fy2PeriodKey).getErrorLog();
    }

    public boolean isSuccess(String fy2PeriodKey) {
        return getQueryAdjustChildResult(fy2PeriodKey).isSuccess();
    }

    public Set<Long> getAdjustPkSet() {
        // Builds a fresh union across children; the per-key overload returns the child's live set
        // instead.
        Set<Long> pks = new HashSet<>();
        dics.forEach((k,v)-> pks.addAll(v.getAdjustPkSet()));
        return pks;
    }

    public Set<Long> getAdjustPkSet(String fy2PeriodKey) {
        return getQueryAdjustChildResult(fy2PeriodKey).getAdjustPkSet();
    }
}
