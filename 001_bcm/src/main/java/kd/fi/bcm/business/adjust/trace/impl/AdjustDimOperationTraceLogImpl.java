package kd.fi.bcm.business.adjust.trace.impl;

/**
 * Trace log of the dimension operations of an adjustment check, for one model, scenario, year and period.
 */
public class AdjustDimOperationTraceLogImpl {

    /**
     * Ids of the version being traced; each stays 0 until set.
     */
    private long modelId;
    private long sceneId;
    private long yearId;
    private long periodId;

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }
}
