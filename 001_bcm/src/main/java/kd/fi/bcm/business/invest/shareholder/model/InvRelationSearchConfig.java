package kd.fi.bcm.business.invest.shareholder.model;

import kd.fi.bcm.business.AbstractContext;

/**
 * The version and merge org an ownership calculation works on.
 */
public class InvRelationSearchConfig extends AbstractContext {

    /**
     * The merge org whose ownership is calculated; it is set once when built and has no setter.
     */
    private final long mergeOrgId;

    public InvRelationSearchConfig(long modelId, long scenarioId, long fyId, long periodId, long mergeOrgId) {
        super(modelId, scenarioId, fyId, periodId);
        this.mergeOrgId = mergeOrgId;
    }

    public long getMergeOrgId() {
        return mergeOrgId;
    }
}
