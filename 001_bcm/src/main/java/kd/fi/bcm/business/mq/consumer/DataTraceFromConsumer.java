package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of data trace source (Type_DataTrace_DataFrom) messages ("dataFromList", "modelId", from
 * MQCommonPublisher.publishDataTraceInfo). The data trace service that would record them is not in the
 * build, so the message is refused: the queue facade discards and logs it.
 */
public class DataTraceFromConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // Every delivery throws, resends included; the message type goes into the text so the log
        // shows what was refused.
        throw new UnsupportedOperationException(message.getMessageType() + " is not consumed: the data trace service is not in the build");
    }
}
