package kd.fi.bcm.business.mq.consumer;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Consumer of local cache clear (Type_Local_Cache_Clear) messages, published by
 * MQMessagePublisherServiceHelper.publishClearAllCacheByType: clears this node's local caches of the
 * type named in "cacheType" for the account of the message (DimMemberCache, TemplateModelReadCache and
 * CommonCache clear that one cache; any other type, All among them, clears them all).
 */
public class ClearLocalCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // The name must match a constant exactly; a name the enum lacks throws
        // IllegalArgumentException, and a missing "cacheType" throws NullPointerException.
        CacheTypeEnum cacheType = CacheTypeEnum.valueOf((String) message.getSendMessage().get("cacheType"));
        // The caches are kept per account; the message's account is used when the context has none.
        RequestContext context = RequestContext.getOrCreate();
        if (StringUtils.isEmpty(context.getAccountId())) {
            // If the message has no "accountId" either, the account id is set to null.
            context.setAccountId((String) message.getSendMessageValue("accountId", null));
        }
        GlobalCacheServiceHelper.invalidateAnyCache(cacheType);
    }
}
