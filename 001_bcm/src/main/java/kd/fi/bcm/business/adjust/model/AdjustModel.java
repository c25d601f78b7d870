package kd.fi.bcm.business.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The head of one adjustment (bcm_rptadjust) as the adjustment forms read it: its version, its process and the
 * org (merge node) it adjusts.
 */
public class AdjustModel {

    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final String process;
    private final long mergeId;

    public AdjustModel(DynamicObject adjust) {
        this.scenarioId = DynUtils.getBaseId(adjust, "scenario");
        this.yearId = DynUtils.getBaseId(adjust, "year");
        this.periodId = DynUtils.getBaseId(adjust, "period");
        // A head without a process leaves process null. The other members are read as ids.
        DynamicObject processMember = adjust.getDynamicObject("process");
        this.process = processMember == null ? null : processMember.getString("number");
        // The merge id is the head's "entity" member.
        this.mergeId = DynUtils.getBaseId(adjust, "entity");
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getProcess() {
        return process;
    }

    public long getMergeId() {
        return mergeId;
    }
}
