// Stand-in for the host platform's message queue delivery: one message as it was published (recorded).
package kd.bos.mq;

public class PublishedMessage {

    private final String region;
    private final String queue;
    private final Object message;
    private final boolean inTransaction;

    public PublishedMessage(String region, String queue, Object message, boolean inTransaction) {
        this.region = region;
        this.queue = queue;
        this.message = message;
        this.inTransaction = inTransaction;
    }

    public String getRegion() {
        return region;
    }

    public String getQueue() {
        return queue;
    }

    public Object getMessage() {
        return message;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    @Override
    public String toString() {
        return region + "/" + queue + ": " + message;
    }
}
