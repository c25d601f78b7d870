package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;

import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Input handler for an amount: the typed number (thousands separators allowed) becomes the net
 * amount of a money node; empty input resolves to nothing.
 */
public class CommonInputMoneyHandler implements IInputHandler<CurrencyMoneyNode> {

    protected final AdjustOperationContext ctx;

    public CommonInputMoneyHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public CurrencyMoneyNode resolveInputValue(Object inputValue) {
        // Null or empty input gives no node rather than a zero amount.
        if (inputValue == null || StringUtil.isEmptyString(inputValue.toString())) {
            return null;
        }
        CurrencyMoneyNode node = new CurrencyMoneyNode();
        node.setSummoney(inputValue instanceof BigDecimal ? (BigDecimal) inputValue
                : new BigDecimal(inputValue.toString().replace(",", "").trim()));
        return node;
    }
}
