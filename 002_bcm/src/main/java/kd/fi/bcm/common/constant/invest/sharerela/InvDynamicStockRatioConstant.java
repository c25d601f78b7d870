package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Fields and codes of the dynamic shareholding ratios (bcm_dynamicstockratio).
 */
public class InvDynamicStockRatioConstant {

    /** The stored fields of a dynamic ratio row. */
    private static final String BASE_FIELDS = "id,model,scenario,year,period,merge,shareholder,investeecompany,"
            + "invchangetype,confirmopenscale,confirmsharescale,confirmchangescale,level,status,seqnum,sharecase,"
            + "modifierid,modifytime";

    private InvDynamicStockRatioConstant() {
    }

    /**
     * The stored fields and the given ones; a "x.number" field also stands in for the reference x,
     * as in {@link InvStaticStockRatioConstant#selectFields}.
     */
    public static String getSelectFields(String[] fields) {
        // E.g. given "shareholder.number", shareholder is dropped from the base list, and
        // "shareholder.number as shareholder" and "shareholder.number" are appended at the end.
        return InvStaticStockRatioConstant.joinFields(BASE_FIELDS, fields);
    }

    /** Whether a row is in use (status). */
    public enum StatusEnum {
        ENABLE("1"),
        DISABLE("0");

        private final String code;

        StatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The level a change row is kept at (level). */
    public enum LevelEnum {
        GROUP_CHANGE_TYPE("1");

        private final String code;

        LevelEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Whether a template applies to the change or is an exception (isexcept). */
    public enum ExceptEnum {
        APPLICABLE("0"),
        EXCEPT("1");

        private final String code;

        ExceptEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The value of that code, or null. */
        public static ExceptEnum getExceptByCode(String code) {
            // A null or unknown code matches no constant and gives null, because the stored code's
            // equals(null) is false.
            for (ExceptEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return null;
        }
    }
}
