/*
 * Fixes the dimension number given to the shared base handler to Account; all resolving is
 * inherited from AbstractInputDimMemberHandler.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Input handler for the Account dimension.
 */
public class AccountInputDimMemberHandler extends AbstractInputDimMemberHandler {

    public AccountInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, "Account");
    }
}
