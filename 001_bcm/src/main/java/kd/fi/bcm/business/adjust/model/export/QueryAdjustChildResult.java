/*
 * Collects, for one query slice, the adjustment documents found, grouped by owning organization,
 * together with their entry rows grouped by adjustment ID. populate and cacheEntryDataSet fill it,
 * and every container is concurrent, so several threads may fill it at once. A failure recorded by
 * populateErrorLog clears documents and IDs and makes search throw with the logged text. search
 * consumes what it returns.
 */
package kd.fi.bcm.business.adjust.model.export;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.KDException;
import kd.bos.extension.ConcurrentHashSet;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * <p>
 * 查询结果集合
 * <br/>
 * <br/>
 *
 */
class QueryAdjustChildResult {

    /**
     * 数据获取无异常时，该值为null
     */
    private volatile String errorLog;

    /**
     * 查找出来的主单据
     */
    private final Set<Long> adjPkSet = new ConcurrentHashSet(16);

    /**
     * 所属组织与调整单模型映射字典
     */
    private final Map<String, ConcurrentLinkedQueue<IDynamicObjectModel>> dics = new ConcurrentHashMap<>(16);

    /**
     * 调整分录分类字典
     */
    private volatile Map<Long, List<Row>> entryMap = new ConcurrentHashMap<>(100);


    /**
     * An adjustment listed under several organizations is queued under each, while its ID is
     * stored once.
     */
    public void populate(Set<String> belongOrgs, IDynamicObjectModel adjust) {
        belongOrgs.forEach(belongOrg->
                        dics.computeIfAbsent(belongOrg, key->new ConcurrentLinkedQueue<IDynamicObjectModel>())
                                .add(adjust));
        adjPkSet.add(adjust.getLong("id"));
    }

    public void populateErrorLog(String errorLog) {
        this.errorLog = errorLog;
        // Cached entry rows are kept; only documents and IDs are dropped.
        adjPkSet.clear();
        dics.clear();
    }

    public void cacheEntryDataSet(DataSet ds) {
        // The try block closes the dataset after reading; persist copies each row so it stays
        // usable afterwards. Rows are grouped under the value of their adjust column.
        try (DataSet dsClone = ds) {
            dsClone.forEachRemaining(row->
                    entryMap.computeIfAbsent(row.getLong("adjust"), adjustId -> Lists.newArrayList())
                            .add(AbstractRow.class.cast(row).persist()));
        }
    }

    public List<Pair<IDynamicObjectModel, List<Row>>> search(String belongOrg) {
        if (!isSuccess()) throw new KDException(errorLog);

        List<Pair<IDynamicObjectModel, List<Row>>> resultList = Lists.newArrayList();
        // Removing the queue and each adjustment's rows means a repeated search for the same
        // organization returns an empty list. An adjustment shared by two organizations yields its
        // rows only to the one searched first.
        if (entryMap != null) {
            // 获取并从缓存中移除
            ConcurrentLinkedQueue<IDynamicObjectModel> adjustQueue = dics.remove(belongOrg);
            if (adjustQueue != null) {
                // adjust 单据主信息
                // row 单据分录对应的结果集
                adjustQueue.forEach(adjust -> {
                    // Adjustments with no cached rows are left out of the result.
                    List<Row> rowList = entryMap.remove(adjust.getLong("id"));
                    if (!CollectionUtil.isEmpty(rowList))
                        resultList.add(Pair.onePair(adjust, rowList));
                });
            }
        }

        return resultList;
    }

    public boolean isEmpty() {
        return adjPkSet.isEmpty();
    }

    public boolean isEmpty(String belongOrg) {
        return !dics.containsKey(belongOrg);
    }

    public Set<Long> getAdjustPkSet() {
        return adjPkSet;
    }

    public boolean isSuccess() {
        // A null or blank log counts as success, so this holds until populateErrorLog stores
        // non-blank text.
        return StringUtils.isBlank(errorLog);
    }

    public String getErrorLog() {
        return errorLog;
    }
}
