package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The batch task of each adjustment operation, and whether its adjustments must be cut into fixed batches.
 */
public class AdjustOperTaskStrategy {

    /**
     * Suppliers rather than instances: tasks hold per-run state through their setters, so every
     * getStrategy call builds a fresh one.
     */
    private static final Map<AdjustOperTypeEnum, Supplier<IBatchOperationTask>> TASKS = new EnumMap<>(AdjustOperTypeEnum.class);

    static {
        TASKS.put(AdjustOperTypeEnum.PERIODCONTINUEOPERATION, PeriodContinueOperationTask::new);
        TASKS.put(AdjustOperTypeEnum.SPILTSHAREOPERATION, SpiltShareOperationTask::new);
    }

    /**
     * A new task for the operation, or null when the operation has no batch task.
     */
    public static IBatchOperationTask getStrategy(AdjustOperTypeEnum adjustOperType) {
        // A null operation finds no supplier here and also yields null.
        Supplier<IBatchOperationTask> task = TASKS.get(adjustOperType);
        return task == null ? null : task.get();
    }

    /**
     * Continuing copies whole adjustments of many orgs into the period, so its adjustments are cut into fixed
     * batches (by adjustment and entry count); the others run as one batch.
     */
    public static boolean isForceBatch(AdjustOperTypeEnum adjustOperType) {
        // A null operation gives false, so it runs as one batch.
        return AdjustOperTypeEnum.PERIODCONTINUEOPERATION == adjustOperType;
    }
}
