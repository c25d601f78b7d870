// Stand-in for the host platform's message queue factory: publishing records the message.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;

/**
 * Nothing is delivered: every published message (and every broadcast, region "broadcast") is added
 * to one list that tests and the start read with published() and empty with clearPublished().
 */
public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();
    private static final List<PublishedMessage> PUBLISHED = new ArrayList<PublishedMessage>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(final String region, final String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                send(message, false);
            }

            @Override
            public void publishInDbTranscation(DBRoute route, Object message) {
                send(message, true);
            }

            @Override
            public void close() {
                closed = true;
            }

            private void send(Object message, boolean inTransaction) {
                if (closed) {
                    throw new IllegalStateException("publisher of " + region + "/" + queue + " is closed");
                }
                record(new PublishedMessage(region, queue, message, inTransaction));
            }
        };
    }

    /** Adds a message to the published list. */
    public static void record(PublishedMessage message) {
        synchronized (PUBLISHED) {
            PUBLISHED.add(message);
        }
    }

    /** A copy of every message published so far, in order. */
    public static List<PublishedMessage> published() {
        synchronized (PUBLISHED) {
            return new ArrayList<PublishedMessage>(PUBLISHED);
        }
    }

    public static void clearPublished() {
        synchronized (PUBLISHED) {
            PUBLISHED.clear();
        }
    }
}
