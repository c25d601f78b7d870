package kd.fi.bcm.common.auditlog;

import java.util.Locale;

/**
 * Names of the log indexes: one operation-log index per model.
 */
public class AuditLogESIndexStrategy {

    public static final String OP_LOG_INDEX_PREFIX = "bcm_oplog_";

    /**
     * e.g. model "M01" gives "bcm_oplog_m01".
     */
    public static String buildOpLogIndexName(String modelNumber) {
        // Locale.ENGLISH keeps the lowercasing the same whatever the server's default locale is. A
        // null model number throws here.
        return OP_LOG_INDEX_PREFIX + modelNumber.toLowerCase(Locale.ENGLISH);
    }
}
