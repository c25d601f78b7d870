package kd.fi.bcm.common.constant.invest.invlimsheet;

/**
 * Fields of a stored extension-data row of an equity working paper model: one row per account
 * (extend member) of a holding relation, its value in the column of its data type.
 */
public class InvExtDataConstant {

    private static final String[] SELECT_FIELD = {"id", "account", "datatype", "numext", "txtext", "dateext",
            "internalcompany", "entity", "org", "relationtype", "categorized", "templatenumber", "datamodel"};

    private InvExtDataConstant() {
    }

    public static String[] getSelectField() {
        // Returns a copy on every call, so a caller that changes the array cannot change the
        // fields other callers select.
        return SELECT_FIELD.clone();
    }
}
