// Stand-in for the host platform's broadcast settings: which application ids take broadcasts.
package kd.bos.mq.broadcast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids come from setSupportBroadcastAppids, else the system property "mq.broadcast.appids"
 * (comma separated), else just "bcm".
 */
public final class Configure {

    public static final String APPIDS_PROPERTY = "mq.broadcast.appids";

    private static volatile Set<String> supportBroadcastAppids;

    private Configure() {
    }

    public static Set<String> getSupportBroadcastAppids() {
        Set<String> configured = supportBroadcastAppids;
        if (configured != null) {
            return configured;
        }
        String property = System.getProperty(APPIDS_PROPERTY);
        Set<String> ids = new LinkedHashSet<String>();
        if (property == null || property.trim().isEmpty()) {
            ids.add("bcm");
        } else {
            for (String id : Arrays.asList(property.split(","))) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    /** Stand-in helper: sets the ids (null goes back to the system property / default). */
    public static void setSupportBroadcastAppids(Set<String> appIds) {
        supportBroadcastAppids = appIds == null ? null : Collections.unmodifiableSet(new LinkedHashSet<String>(appIds));
    }
}
