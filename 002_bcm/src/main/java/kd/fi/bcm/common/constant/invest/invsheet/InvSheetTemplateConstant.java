package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Codes of the equity working paper templates (bcm_papertemplate): when their rules run, the keys
 * of their float order, their status and how their relations float.
 */
public class InvSheetTemplateConstant {

    private InvSheetTemplateConstant() {
    }

    /**
     * When a rule assigned to a template group runs: the field flagging it, or manual (neither
     * flag set).
     */
    public enum EexcRuleTypeEnum {
        /**
         * MANUAL is not a field to read. A rule is manual when execwhenopen is not set, so it is
         * found by the flag being absent.
         */
        EXECWHENOPEN("execwhenopen"),
        MANUAL("manual");

        private final String code;

        EexcRuleTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Keys of a template's float order (floatfieldorder, e.g. {"invrelationtype":true,"holder":true}).
     */
    public enum FloatFeildEnum {
        /**
         * The codes are the json keys of floatfieldorder; changing a code stops it from matching
         * stored orders.
         */
        INVRELATIONTYPE("invrelationtype"),
        HOLDER("holder");

        private final String code;

        FloatFeildEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Template status (status): enabled.
     */
    public enum BillStatusEnum {
        /**
         * Only the enabled status has a constant here, so other status codes must be tested by
         * their raw value.
         */
        ENABLE("C");

        private final String code;

        BillStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * How the relations of a paper float (spreadtype): one row per relation or one column per
     * relation.
     */
    public enum SpreadTypeEnum {
        FLOAT_ROW("1"),
        FLOAT_COL("2");

        private final String code;

        SpreadTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
