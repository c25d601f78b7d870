package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Keys of the equity working papers (bcm_invlimsheetentity).
 */
public class InvSheetConstant {

    private InvSheetConstant() {
    }

    /**
     * The lock key of the papers of one org in one model, scenario, year and period, e.g.
     * "bcm_invlimsheet_M1_S1_FY2024_P01_A".
     */
    public static String lockKey(String modelNumber, String scenario, String year, String period, String org) {
        // A null part is joined as the text null, giving a key such as
        // "bcm_invlimsheet_M1_S1_FY2024_P01_null".
        return String.join("_", "bcm_invlimsheet", modelNumber, scenario, year, period, org);
    }
}
