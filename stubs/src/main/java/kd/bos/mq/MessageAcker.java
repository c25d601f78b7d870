// Stand-in for the host platform's message acknowledgement handle given to a consumer.
package kd.bos.mq;

public interface MessageAcker {

    /** The message was consumed. */
    void ack(String messageId);

    /** The message is dropped without being consumed. */
    void discard(String messageId);
}
