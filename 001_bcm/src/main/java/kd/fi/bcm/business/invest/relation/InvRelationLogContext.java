package kd.fi.bcm.business.invest.relation;

import kd.fi.bcm.business.AbstractContext;

/**
 * Where the ownership operation logs go: model, scenario, year and period, and the merge org a
 * change without an org of its own is filed under.
 */
public class InvRelationLogContext extends AbstractContext {

    private final long baseMergeOrgId;

    public InvRelationLogContext(long modelId, long scenarioId, long fyId, long periodId, long baseMergeOrgId) {
        // The fiscal year id is handed on as the context's year.
        super(modelId, scenarioId, fyId, periodId);
        this.baseMergeOrgId = baseMergeOrgId;
    }

    public long getBaseMergeOrgId() {
        return baseMergeOrgId;
    }
}
