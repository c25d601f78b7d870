package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of template cache clear (Type_Template_Cache_Clear) messages, sent when a template is edited:
 * drops the template model kept under "cacheKey" (the key GlobalCacheServiceHelper.getImmutableTemplateModelOn
 * loads it by) from this node's template model cache.
 */
public class TemplateCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // Only the entry under this key is dropped; other cached templates stay until their own
        // message or a dispense clear.
        GlobalCacheServiceHelper.invalidateTemplateModel((String) message.getSendMessage().get("cacheKey"));
    }
}
