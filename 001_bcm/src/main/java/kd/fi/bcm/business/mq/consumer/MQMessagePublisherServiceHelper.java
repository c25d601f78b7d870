package kd.fi.bcm.business.mq.consumer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

/**
 * Publishes the messages that the consumers of this package take in.
 */
public class MQMessagePublisherServiceHelper {

    /**
     * Asks every node to clear its local caches of that type (Type_Local_Cache_Clear, ClearLocalCacheConsumer).
     */
    public static void publishClearAllCacheByType(CacheTypeEnum cacheType) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        Map<String, Object> messageMap = new HashMap<>(4);
        // The enum's name() is sent so the consumer can rebuild it with valueOf; a null cacheType
        // throws here before anything is published.
        messageMap.put("cacheType", cacheType.name());
        // The sender's account goes along for receivers whose context has none.
        messageMap.put("accountId", RequestContext.get().getAccountId());
        msg.setSendMessage(messageMap);
        MQCommonPublisher.publishMessage(msg, false);
    }
}
