package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * One batch of an adjustment operation: the schedule plan hands it the log, the operation, the context, the
 * adjustment ids of the batch and the caller's parameters, then runs doJob.
 */
public interface IBatchOperationTask {

    void setLog(AdjRecordLog log);

    void setAdjustOperTypeEnum(AdjustOperTypeEnum adjustOperTypeEnum);

    /**
     * The context supplies the model, the version and the user the batch works in.
     */
    void set_ctx(AdjustOperationContext ctx);

    void setPkIds(List<Long> pkIds);

    void setUserDefineParam(Map<String, Object> userDefineParam);

    /**
     * Called once every setter has been called.
     */
    void doJob();
}
