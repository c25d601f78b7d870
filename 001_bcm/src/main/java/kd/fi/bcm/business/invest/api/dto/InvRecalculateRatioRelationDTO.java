package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;

import kd.fi.bcm.business.invest.api.validator.MemberPerm;
import kd.fi.bcm.business.invest.api.validator.NotNull;

/**
 * Request of the ownership API to recalculate a merge org's shareholding ratios.
 */
public class InvRecalculateRatioRelationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    private Long modelId;

    @NotNull
    @MemberPerm(MemberCheckEnum.SCENARIO_HAVE_WRITE_PERM)
    private Long scenarioId;

    @NotNull
    @MemberPerm(MemberCheckEnum.YEAR_HAVE_WRITE_PERM)
    private Long yearId;

    @NotNull
    @MemberPerm(MemberCheckEnum.PERIOD_HAVE_WRITE_PERM)
    private Long periodId;

    /** The merge org recalculated. */
    @NotNull
    @MemberPerm(MemberCheckEnum.ENTITY_HAVE_WRITE_PERM)
    private Long orgId;

    private boolean calcStaticStock;

    private boolean calcDynamicStock;

    /** 1 recalculate all, 2 keep manual changes. */
    private int calcType;

    /** 3 the merge org and all below it, 4 only the merge org. */
    private int calcRange;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isCalcStaticStock() {
        return calcStaticStock;
    }

    public void setCalcStaticStock(boolean calcStaticStock) {
        this.calcStaticStock = calcStaticStock;
    }

    public boolean isCalcDynamicStock() {
        return calcDynamicStock;
    }

    public void setCalcDynamicStock(boolean calcDynamicStock) {
        this.calcDynamicStock = calcDynamicStock;
    }

    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    public int getCalcRange() {
        return calcRange;
    }

    public void setCalcRange(int calcRange) {
        this.calcRange = calcRange;
    }
}
