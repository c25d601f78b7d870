package kd.fi.bcm.business.model;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * The version (model, scenario, year by number, period) in which orgs are filtered by the merge
 * structure.
 */
public class FilterOrgStructParam {

    private final long modelId;
    private final long scenarioId;
    private final String yearNumber;
    private final long periodId;

    public FilterOrgStructParam(long modelId, long scenarioId, String yearNumber, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearNumber = yearNumber;
        this.periodId = periodId;
    }

    /** The year given by its id. */
    public FilterOrgStructParam(long modelId, long scenarioId, long yearId, long periodId) {
        this(modelId, scenarioId, MemberReader.findFyMemberById(modelId, yearId).getNumber(), periodId);
    }

    public long getModelId() {
        return modelId;
    }
}
