package kd.fi.bcm.spread.formula.expr;

/**
 * The binary operators of a formula, with their text and priority (higher binds tighter).
 */
public final class OperationType {

    public static final int EQ = 0;
    public static final int NE = 1;
    public static final int GT = 2;
    public static final int GE = 3;
    public static final int LT = 4;
    public static final int LE = 5;
    public static final int CONCAT = 6;
    public static final int ADD = 7;
    public static final int SUB = 8;
    public static final int MUL = 9;
    public static final int DIV = 10;
    public static final int POW = 11;

    /**
     * Indexed by the constants above. The order must stay in step with them and with PRIS.
     */
    private static final String[] OPERATIONS = {"=", "<>", ">", ">=", "<", "<=", "&", "+", "-", "*", "/", "^"};

    /**
     * For example, MUL has 4 and ADD has 3, so comparePRI(MUL, ADD) > 0. The parser takes its
     * precedence from method nesting, not from this table.
     */
    private static final int[] PRIS = {1, 1, 1, 1, 1, 1, 2, 3, 3, 4, 4, 5};

    private OperationType() {
    }

    public static String getOperation(int type) {
        return OPERATIONS[type];
    }

    /**
     * Positive when type1 binds tighter than type2, 0 when both have the same priority.
     */
    public static int comparePRI(int type1, int type2) {
        return Integer.compare(PRIS[type1], PRIS[type2]);
    }
}
