/*
 * Carries the fields every ownership API request shares, each required and given by id: model,
 * scenario, year, period and the merge org. Only scenarioId and orgId carry MemberPerm. checkDto
 * checks these in the model whose id it is given, and it checks them only when that id is not null
 * and the user is not an admin.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;

import kd.fi.bcm.business.invest.api.validator.MemberPerm;
import kd.fi.bcm.business.invest.api.validator.NotNull;

/**
 * Request of the ownership API on one merge org in one scenario, year and period (for a copy: the source).
 */
public class InvRatioRelationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    private Long modelId;

    @NotNull
    @MemberPerm(MemberCheckEnum.SCENARIO_HAVE_WRITE_PERM)
    private Long scenarioId;

    /**
     * Checked only for presence: unlike the target year and period of a copy, it carries no
     * MemberPerm.
     */
    @NotNull
    private Long yearId;

    @NotNull
    private Long periodId;

    /** The merge org worked on. */
    @NotNull
    @MemberPerm(MemberCheckEnum.ENTITY_HAVE_WRITE_PERM)
    private Long orgId;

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
}
