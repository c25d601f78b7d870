package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Input handler for any other dimension of the model, named by the input box.
 */
public class DefaultInputDimMemberHandler extends AbstractInputDimMemberHandler {

    public DefaultInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
        // The dimension is passed as given, not fixed as in the Account and Entity handlers.
        super(ctx, dimNum);
    }
}
