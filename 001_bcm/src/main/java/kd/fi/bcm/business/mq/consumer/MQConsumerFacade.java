/*
 * Implements the platform's MessageConsumer and sends each queue message either to a bcm consumer
 * or to a microservice message handler. The payload is turned into text and cast to MQMessage, and
 * when that cast throws, the same text is cast to MQMsServiceMessage instead. Each path times the
 * handling, acknowledges the message on success, and discards it and logs the message text on any
 * exception.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMsServiceMessage;

/**
 *
 * MQ消息消费
 *
 */
public class MQConsumerFacade implements MessageConsumer {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, MQConsumerFacade.class);
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        String jsonString;
        if (message instanceof byte[]) {
            // Byte payloads are decoded with the platform default charset.
            jsonString = new String((byte[])message);
        } else {
            jsonString = message.toString();
        }
        try{
            MQMessage msg = MQMessage.cast(jsonString);
            try {
                log.startWatch();
                // MessageConsumerFactory picks the consumer from the message. A normal return from
                // it leads to ack, so a consumer must throw for the message to be discarded.
                MessageConsumerFactory.getConsumer(msg).onMessage(msg, messageId, resend, acker);
                log.infoEnd(String.format("bcm-consumer message-->%s", msg.genSendMQFormatMessage()));
                acker.ack(messageId);
            }catch (Exception e) {
                acker.discard(messageId);
                log.error(String.format("bcm-consumer-error,message is::%s",msg.genSendMQFormatMessage()), e);
            }
        }catch (Exception ex) {
            // Reached when the MQMessage cast throws; the same text is then read as a service
            // message that handles itself.
            MQMsServiceMessage msServiceMessage = MQMsServiceMessage.cast(jsonString);
            try{
                log.startWatch();
                msServiceMessage.onMessage(messageId, resend, acker);
                log.infoEnd(String.format("ms-consumer message-->%s", msServiceMessage.genSendMQFormatMessage()));
                acker.ack(messageId);
            }catch (Exception e) {
                acker.discard(messageId);
                log.error(String.format("ms-consumer-error,message is::%s",msServiceMessage.genSendMQFormatMessage()), e);
            }
        }
    }
}
