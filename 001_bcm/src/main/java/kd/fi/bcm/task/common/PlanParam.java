package kd.fi.bcm.task.common;

/**
 * What a plan (scheduled task) hands to the operation it runs: the model of the plan, the user it
 * runs as, the operation's settings as JSON text and the time of the run (milliseconds).
 */
public class PlanParam {

    private final long modelId;
    /**
     * Boxed, unlike modelId, so a plan can carry no executor; the constructor stores what it is
     * given.
     */
    private final Long executor;
    private final String paramSetting;
    /**
     * Milliseconds since the epoch; OperatorHelper reads the year and month of the run from it.
     */
    private final long executeTime;

    public PlanParam(long modelId, Long executor, String paramSetting, long executeTime) {
        this.modelId = modelId;
        this.executor = executor;
        this.paramSetting = paramSetting;
        this.executeTime = executeTime;
    }

    public long getModelId() {
        return modelId;
    }

    public Long getExecutor() {
        return executor;
    }

    public String getParamSetting() {
        return paramSetting;
    }

    public long getExecuteTime() {
        return executeTime;
    }
}
