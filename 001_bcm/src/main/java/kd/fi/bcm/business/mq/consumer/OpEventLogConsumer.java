package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of operation event log (Type_Op_event_Log) messages: an OpLogs.OpEventLog as JSON ("content")
 * for the model's operation-log index named in "_esindex" (MQCommonPublisher.publishOpEventLog). No writer
 * of that index is in the build (the code names none, so there is no stand-in for it either), so the
 * message is refused: the queue facade discards and logs it.
 */
public class OpEventLogConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // Every delivery throws; a missing "_esindex" shows as "null" in the text rather than
        // failing the concatenation.
        throw new UnsupportedOperationException(message.getMessageType() + " is not consumed: no writer of the log index " + message.getSendMessage().get("_esindex") + " is in the build");
    }
}
