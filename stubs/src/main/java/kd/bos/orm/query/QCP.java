// Stand-in for the host platform's QFilter comparison operators.
package kd.bos.orm.query;

public final class QCP {

    /**
     * Only seven operators are defined here; the host platform's QCP also has constants for
     * greater than and less than.
     */
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";

    private QCP() {
    }
}
