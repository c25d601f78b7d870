package kd.fi.bcm.business.integration.di.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of DI integration (Type_DIIntegration) messages ("intEntity", from
 * MQCommonPublisher.publishDIDataIntegration). The DI data handling services (integration/di/service)
 * are left out of the build, so the message is refused: the queue facade discards and logs it.
 */
public class DIIntegrationConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // The acker is never called. Throwing is the only signal, so every message of this type is
        // refused, resent or not.
        throw new UnsupportedOperationException(message.getMessageType() + " is not consumed: the DI integration service is not in the build");
    }
}
