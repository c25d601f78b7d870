package kd.fi.bcm.common.enums.integration;

/**
 * 运算符：how a traced source amount enters the collected value.
 */
public enum ComputeOprtEnum {

    PLUS("+"),
    SUBTRACT("-");

    /**
     * One-character operator text: PLUS adds the traced amount and SUBTRACT takes it away.
     */
    private final String symbol;

    ComputeOprtEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
