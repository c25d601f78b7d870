package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of operation event log (Type_Op_event_Log) messages. The work it hands them to is not in the build yet, so it
 * refuses the message (the queue facade then discards and logs it) instead of dropping it silently.
 */
public class OpEventLogConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        throw new UnsupportedOperationException(message.getMessageType() + " messages are not consumed yet: the operation log index writer is not in the build");
    }
}
