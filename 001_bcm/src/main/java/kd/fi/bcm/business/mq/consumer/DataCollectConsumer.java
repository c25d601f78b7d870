package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Consumer of data collection (Type_DataCollect) messages ("dataCollectCtx", "dataCollectOrg", from
 * MQCommonPublisher.publishDataCollect). The data collection that would run them is not in the build,
 * so the message is refused: the queue facade discards and logs it.
 */
public class DataCollectConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // Every delivery throws, resends included; the message type goes into the text so the log
        // shows what was refused.
        throw new UnsupportedOperationException(message.getMessageType() + " is not consumed: the data collection service is not in the build");
    }
}
