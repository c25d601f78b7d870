package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of template dispense cache clear (Type_TemplateDispense_Cache_Clear) messages, sent when the
 * distribution of templates is edited: that can touch any template, so this node's whole template model
 * cache is cleared.
 */
public class TemplateDispenseCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // The message content is not read: the whole type is cleared, so no key is needed and a
        // resend just clears again.
        GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.TemplateModelReadCache);
    }
}
