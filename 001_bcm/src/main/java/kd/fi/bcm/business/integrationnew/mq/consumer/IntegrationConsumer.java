package kd.fi.bcm.business.integrationnew.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of data integration (Type_Integration) messages ("intEntity", "isEntryIntergate", from
 * MQCommonPublisher.publishDataIntegration). The integration services (integrationnew/service,
 * servicehelper) are left out of the build, so the message is refused: the queue facade discards and logs it.
 */
public class IntegrationConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // Every message of this type ends here with an exception, and the acker is never called.
        throw new UnsupportedOperationException(message.getMessageType() + " is not consumed: the integration service is not in the build");
    }
}
