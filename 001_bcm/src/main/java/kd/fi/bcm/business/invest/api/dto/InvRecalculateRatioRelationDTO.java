package kd.fi.bcm.business.invest.api.dto;

/**
 * Request of the ownership API to recalculate a merge org's shareholding ratios.
 */
public class InvRecalculateRatioRelationDTO extends InvRatioRelationDTO {

    private static final long serialVersionUID = 1L;

    /**
     * Unset flags are false, so neither kind of ratio is recalculated unless asked for.
     */
    private boolean calcStaticStock;

    private boolean calcDynamicStock;

    /** 1 recalculate all, 2 keep manual changes. */
    private int calcType;

    /** 3 the merge org and all below it, 4 only the merge org. */
    private int calcRange;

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

    /**
     * Defaults to 0 when not given, which is neither 1 nor 2. calcRange likewise defaults to 0,
     * which is neither 3 nor 4.
     */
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
