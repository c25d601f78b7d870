package kd.fi.bcm.formplugin.logmanage;

import kd.epm.epbs.business.log.trace.TraceOpLogService;

/**
 * The traced operation log service of consolidation; one instance serves every audit-log list.
 */
public class BcmTraceOpLogService extends TraceOpLogService {

    /**
     * Created once, when the class loads. The private constructor leaves getInstance as the only
     * way to get it.
     */
    private static final BcmTraceOpLogService INSTANCE = new BcmTraceOpLogService();

    private BcmTraceOpLogService() {
    }

    public static BcmTraceOpLogService getInstance() {
        return INSTANCE;
    }
}
