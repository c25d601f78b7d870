package kd.fi.bcm.business.adjust.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;

/**
 * The record of an adjustment operation (bcm_adjustoperrecord) and its progress in the distributed cache while it
 * runs.
 */
public class AdjustOperationThreadHelper {

    /**
     * Shared across nodes and keyed by the record id as a string.
     */
    private static final DistributeSessionlessCache logCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bcm_adjustoperrecord");

    /**
     * Saves a new started record of the operation on the version, expecting count adjustments.
     */
    public static DynamicObject createAdjustOperRecord(AdjustOperTypeEnum operType, long modelId, long scenarioId, long yearId, long periodId, int count) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_adjustoperrecord");
        record.set("opertype", operType.getValue());
        record.set("model", modelId);
        record.set("scenario", scenarioId);
        record.set("year", yearId);
        record.set("period", periodId);
        record.set("count", count);
        record.set("status", AdjustOperationStatusEnum.STARTSTATUS.getStatus());
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("starttime", TimeServiceHelper.now());
        // Saved at once, before any adjustment is worked on, with the start status and time.
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Publishes the running counts of the record.
     */
    public static void updateAdjLogCache(long recordId, int count, int successCount, int errorCount) {
        // Each call replaces the whole entry; the counts are totals, not increments.
        Map<String, Integer> progress = new HashMap<>(4);
        progress.put("count", count);
        progress.put("successcount", successCount);
        progress.put("errorcount", errorCount);
        logCache.put(String.valueOf(recordId), progress);
    }

    /**
     * Drops the running counts once the record is saved with its end.
     */
    public static void releaseAdjLogCache(long recordId) {
        logCache.remove(String.valueOf(recordId));
    }
}
