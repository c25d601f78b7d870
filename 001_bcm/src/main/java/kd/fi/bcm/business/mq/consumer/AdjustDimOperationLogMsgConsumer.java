package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of dimension adjustment operation log (Type_AdjustDimOperationLogMsg) messages
 * (MQCommonPublisher.publishAdjustDimOperationLog: the serialized log map of an adjustment operation).
 * The adjustment area that keeps these logs is not in the build, so the message is refused: the queue
 * facade discards and logs it.
 */
public class AdjustDimOperationLogMsgConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // Every message is refused, resent or not. The acker is never called here.
        throw new UnsupportedOperationException(message.getMessageType() + " is not consumed: the dimension adjustment operation log is not in the build");
    }
}
