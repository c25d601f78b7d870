/*
 * Handles a broadcast that asks each node to reload the local cache of one dimension of a model.
 * It reads the model, dimension, account, tenant and schedule flag from the message body and fills
 * any empty account or tenant on the current request context. It then reloads through
 * GlobalCacheServiceHelper. Any exception is logged and not rethrown.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IBroadcastConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class ReloadLocalCacheConsumer implements IBroadcastConsumer {


    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReloadLocalCacheConsumer.class);

    @Override
    public void onMessage(MQMessage message) {
        try {
            Map<String, Object> messageBody = message.getSendMessage();
            String modelNum = (String) messageBody.get("modelNum");
            String dimNum = (String) messageBody.get("dimNum");
            String accountId = (String) messageBody.get("accountId");
            String tenantId = (String) messageBody.get("tenantId");
            // Unboxing cast: if the body has no isSchedule entry this throws, and the catch below
            // only logs it, so no reload happens.
            boolean isSchedule = (boolean) messageBody.get("isSchedule");
            log.error(String.format("reloadDimensionCache consumer. modelNum::%s,dimNum::%s", modelNum, dimNum));
            RequestContext context = RequestContext.getOrCreate();
            // Existing context values are kept; the message values only fill gaps, so the reload
            // runs with an account and a tenant set.
            if (StringUtils.isEmpty(context.getAccountId())) {
                context.setAccountId(accountId);
            }
            if (StringUtils.isEmpty(context.getTenantId())) {
                context.setTenantId(tenantId);
            }
            if (isSchedule) {//定时任务触发时，将企业间缓存时间提前
                String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, DimEntityNumEnum.INTERCOMPANY.getEntityNum());
                long localCacheTime = SyncCacheUtil.getTimeFromLocalCache(cacheKey);
                // 2 * 86400 * 1000 is 172,800,000 ms, which is two days and still fits in an int.
                // With no local time recorded (0), the current time is the base, so the stored
                // time becomes now minus two days.
                long cacheTime = (localCacheTime == 0 ? System.currentTimeMillis() : localCacheTime) - (2 * 86400 * 1000);//提前两天
                SyncCacheUtil.updateLocalCacheTime(cacheKey, cacheTime);
            }
            GlobalCacheServiceHelper.reloadLocalCache(modelNum, dimNum);
        } catch (Exception ex) {
            log.error(String.format("reloadDimensionCache consumer fail, error msg::%s",
                    ThrowableHelper.toString(ex)));
        }
    }
}
