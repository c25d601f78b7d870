package kd.fi.bcm.business.bizstatus.access;

/**
 * Kinds of business status checks on cells; each check reports its code for the cells it stops.
 */
public class BizStatusAccessFactory {

    private BizStatusAccessFactory() {
    }

    public enum StatusCodeEnum {

        /** The cell's members are not editable themselves (non-leaf or label members). */
        MemberSelfControl(1),

        /** The user has no permission on the cell. */
        NoPermControl(2),

        /** Extension data of the cell is controlled by its business status. */
        ExtBizControl(3);

        /**
         * These values are what StatusResult holds and what BizStatusServer dispatches on.
         * Changing one changes the meaning of every reported code.
         */
        private final int code;

        StatusCodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
