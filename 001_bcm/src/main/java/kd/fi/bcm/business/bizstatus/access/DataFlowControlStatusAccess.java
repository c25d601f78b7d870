package kd.fi.bcm.business.bizstatus.access;

import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * Data-flow control of a merge node: its flows (default currency and translated currency) and
 * whether they are submitted are read from the node's merge status.
 */
public class DataFlowControlStatusAccess {

    /**
     * Only static helpers; never instantiated.
     */
    private DataFlowControlStatusAccess() {
    }

    /** The merge status of the org in the model, scenario, year and period. */
    public static McStatus getMcStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        // Looked up per org and period. Nothing here tells the flows apart.
        return McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
    }
}
