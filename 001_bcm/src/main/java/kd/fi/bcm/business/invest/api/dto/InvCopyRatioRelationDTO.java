/*
 * Carries a copy request of the ownership API: the inherited fields name the source merge org,
 * scenario, year and period, and the three target fields here name where the settings go.
 * InvMsCheckHelper.checkDto walks this class and then its superclass. The target fields here and
 * the inherited source fields are therefore both checked for presence, and through MemberPerm for
 * write permission.
 */
package kd.fi.bcm.business.invest.api.dto;

import kd.fi.bcm.business.invest.api.validator.MemberPerm;
import kd.fi.bcm.business.invest.api.validator.NotNull;

/**
 * Request of the ownership API to copy a merge org's ownership settings from another period.
 */
public class InvCopyRatioRelationDTO extends InvRatioRelationDTO {

    /**
     * The class is serializable through InvRatioRelationDTO, so it declares its own fixed version
     * id.
     */
    private static final long serialVersionUID = 1L;

    /** Target scenario. */
    @NotNull
    @MemberPerm(MemberCheckEnum.SCENARIO_HAVE_WRITE_PERM)
    private Long tarScenarioId;

    /** Target year. */
    @NotNull
    @MemberPerm(MemberCheckEnum.YEAR_HAVE_WRITE_PERM)
    private Long tarYearId;

    /** Target period. */
    @NotNull
    @MemberPerm(MemberCheckEnum.PERIOD_HAVE_WRITE_PERM)
    private Long targetPeriodId;

    /** 1 only the merge org, 2 the merge org and all below it, 3 Entity and all below it. */
    private int copyWay;

    /**
     * copyWay and the copy flags are primitives without NotNull, so checkDto's null test never
     * flags them; an unset flag reads false and an unset copyWay reads 0, which is not one of the
     * listed ways.
     */
    private boolean copyMergeNode;

    private boolean copyMergeStruct;

    private boolean copyStaticStock;

    private boolean copyDynamicStock;

    private boolean copyAllStruct;

    public Long getTarScenarioId() {
        return tarScenarioId;
    }

    public void setTarScenarioId(Long tarScenarioId) {
        this.tarScenarioId = tarScenarioId;
    }

    public Long getTarYearId() {
        return tarYearId;
    }

    public void setTarYearId(Long tarYearId) {
        this.tarYearId = tarYearId;
    }

    public Long getTargetPeriodId() {
        return targetPeriodId;
    }

    public void setTargetPeriodId(Long targetPeriodId) {
        this.targetPeriodId = targetPeriodId;
    }

    public int getCopyWay() {
        return copyWay;
    }

    public void setCopyWay(int copyWay) {
        this.copyWay = copyWay;
    }

    public boolean isCopyMergeNode() {
        return copyMergeNode;
    }

    public void setCopyMergeNode(boolean copyMergeNode) {
        this.copyMergeNode = copyMergeNode;
    }

    public boolean isCopyMergeStruct() {
        return copyMergeStruct;
    }

    public void setCopyMergeStruct(boolean copyMergeStruct) {
        this.copyMergeStruct = copyMergeStruct;
    }

    public boolean isCopyStaticStock() {
        return copyStaticStock;
    }

    public void setCopyStaticStock(boolean copyStaticStock) {
        this.copyStaticStock = copyStaticStock;
    }

    public boolean isCopyDynamicStock() {
        return copyDynamicStock;
    }

    public void setCopyDynamicStock(boolean copyDynamicStock) {
        this.copyDynamicStock = copyDynamicStock;
    }

    public boolean isCopyAllStruct() {
        return copyAllStruct;
    }

    public void setCopyAllStruct(boolean copyAllStruct) {
        this.copyAllStruct = copyAllStruct;
    }
}
