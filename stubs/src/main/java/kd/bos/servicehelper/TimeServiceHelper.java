// Stand-in for the host platform's server time service (the local clock).
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.Date;

public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    public static Timestamp getTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
