package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * Codes of the equity working paper change log (bcm_invlimsheetlog): the operation that wrote
 * the log and the kind of change of each logged cell.
 */
public class InvLimSheetLogConstant {

    private InvLimSheetLogConstant() {
    }

    /**
     * The codes, not the names or ordinals, identify an operation or change type, so a code must
     * stay with its meaning.
     */
    public enum Operation {
        SAVE("1"),
        RULE("2"),
        GENERATE_LIST("3"),
        GENERATE_MS_SERVICE("4");

        private final String code;

        Operation(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public enum ChangeType {
        SHEET_SAVE("1"),
        SHEET_REMOVE("2"),
        PAGE_REMOVE("3"),
        SHEET_COPY("4");

        private final String code;

        ChangeType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
