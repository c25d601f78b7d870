// Stand-in for the host platform's message queue consumer: the host hands each message to onMessage.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
