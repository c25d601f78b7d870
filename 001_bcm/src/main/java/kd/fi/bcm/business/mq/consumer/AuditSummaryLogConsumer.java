package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of audit summary log (Type_Audit_Summary_Log) messages: a JSON document ("content") for the
 * search index named in "_esindex" (MQCommonPublisher.publishAuditSummaryLog). No writer of that index is
 * in the build (the code names none, so there is no stand-in for it either), so the message is refused:
 * the queue facade discards and logs it.
 */
public class AuditSummaryLogConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // Every message is refused, resent or not. The text names the index read from the message.
        // The acker is never called here.
        throw new UnsupportedOperationException(message.getMessageType() + " is not consumed: no writer of the log index " + message.getSendMessage().get("_esindex") + " is in the build");
    }
}
