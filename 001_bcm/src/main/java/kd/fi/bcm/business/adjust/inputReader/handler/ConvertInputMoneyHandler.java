package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Input handler for a converted amount; it is typed like any amount, the context's version
 * telling which conversion it belongs to.
 */
public class ConvertInputMoneyHandler extends CommonInputMoneyHandler {

    public ConvertInputMoneyHandler(AdjustOperationContext ctx) {
        // Parsing is the same as for any amount; only the type tells the two apart.
        super(ctx);
    }
}
