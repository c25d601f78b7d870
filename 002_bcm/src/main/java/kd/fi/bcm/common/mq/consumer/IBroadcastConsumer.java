package kd.fi.bcm.common.mq.consumer;

import kd.fi.bcm.common.mq.MQMessage;

/**
 * A consumer of a broadcast message, which every node receives; there is no acknowledgement.
 */
public interface IBroadcastConsumer {

    /**
     * Runs on each node, so the work must not assume it runs only once.
     */
    void onMessage(MQMessage message);
}
