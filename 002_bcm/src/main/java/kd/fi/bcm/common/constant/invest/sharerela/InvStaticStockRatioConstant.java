package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;

/**
 * Fields and codes of the static shareholding ratios (bcm_invrelation).
 */
public class InvStaticStockRatioConstant {

    /** The stored fields of a static ratio row. */
    private static final String BASE_FIELDS = "id,model,scenario,year,period,orgunit,shareholder,investeecompany,"
            + "invrelatype,confirmscale,minconfirmscale,relaseq,isdelete,modifier,modifytime";

    private InvStaticStockRatioConstant() {
    }

    /**
     * The stored fields and the given ones. A "x.number" field also stands in for the reference x
     * itself, so the row names its members by number as an imported row does; the path is kept too.
     */
    public static String selectFields(String... fields) {
        return joinFields(BASE_FIELDS, fields);
    }

    /**
     * Package-private so the dynamic ratio fields can share it. E.g. base "id,scenario" with
     * fields "scenario.number","x" gives "id,scenario.number as scenario,scenario.number,x".
     */
    static String joinFields(String baseFields, String... fields) {
        StringJoiner joiner = new StringJoiner(",");
        for (String field : baseFields.split(",")) {
            boolean byNumber = false;
            for (String extra : fields) {
                // Only an exact "field.number" extra drops a base field. An extra equal to a base
                // field, e.g. "id", is not matched, so that field appears twice.
                byNumber |= extra.equals(field + ".number");
            }
            if (!byNumber) {
                joiner.add(field);
            }
        }
        for (String extra : fields) {
            // A ".number" extra gets its alias even when no base field has that name; e.g.
            // "currency.number" adds "currency.number as currency".
            if (extra.endsWith(".number")) {
                joiner.add(extra + " as " + extra.substring(0, extra.length() - ".number".length()));
            }
            joiner.add(extra);
        }
        return joiner.toString();
    }

    /** Whether a row is kept or deleted (isdelete). */
    public enum DeleteStatus {
        SAVE("0"),
        DELETE("1");

        private final String code;

        DeleteStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Whether a template applies to the relation or is an exception (isexcept). */
    public enum ExceptEnum {
        APPLICABLE("0", "适用", "InvStaticStockRatioConstant_0"),
        EXCEPT("1", "例外", "InvStaticStockRatioConstant_1");

        private final String code;
        private final String name;
        private final String resourceId;

        ExceptEnum(String code, String name, String resourceId) {
            this.code = code;
            this.name = name;
            this.resourceId = resourceId;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            // The Chinese text is the default wording, and the resource id selects its translated
            // text in fi-bcm-common.
            return ResManager.loadKDString(name, resourceId, "fi-bcm-common");
        }

        /** The value of that code, or null. */
        public static ExceptEnum getExceptByCode(String code) {
            // A null or unknown code gives null, not an exception.
            for (ExceptEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return null;
        }
    }
}
