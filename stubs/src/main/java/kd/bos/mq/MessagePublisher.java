// Stand-in for the host platform's message queue publisher.
package kd.bos.mq;

import kd.bos.db.DBRoute;

public interface MessagePublisher {

    void publish(Object message);

    /** Publishes with the database transaction of the route (here: recorded at once, flagged). */
    void publishInDbTranscation(DBRoute route, Object message);

    void close();
}
