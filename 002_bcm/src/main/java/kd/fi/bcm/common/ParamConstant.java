package kd.fi.bcm.common;

public class ParamConstant {

    /**
     * Compare codes of a rule's extension data condition ("field@@code@@value"): "3" keeps the
     * rows whose field is like the value, "4" drops them.
     */
    public enum MethodEnum {
        LIKE("3"),
        NOT_LIKE("4");

        private final String code;

        MethodEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
