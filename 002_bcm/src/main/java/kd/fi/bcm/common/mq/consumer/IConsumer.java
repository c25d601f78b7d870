package kd.fi.bcm.common.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;

/**
 * A consumer of one bcm queue message type; the queue facade picks it by the message's type and
 * acks the message itself once onMessage returns.
 */
public interface IConsumer {

    /**
     * The acker is passed along, but acking is the facade's job once this returns.
     */
    void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker);
}
