package kd.fi.bcm.business.invest.invstructuretable;

/**
 * The dynamic ownership structure of a merge org.
 */
public class InvDynamicStockService {

    private InvDynamicStockService() {
    }

    /** Which merge orgs a recalculation covers. */
    public enum CalcRangeEnum {
        /** The merge org and all merge orgs below it. */
        includeSub(3),
        /** The merge org only. */
        onlySelf(4);

        /**
         * 3 and 4 are the only range codes InvCalculateShareRelaService.doCheck accepts.
         */
        private final int code;

        CalcRangeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
