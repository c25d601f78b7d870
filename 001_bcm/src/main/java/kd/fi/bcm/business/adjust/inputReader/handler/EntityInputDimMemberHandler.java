/*
 * Fixes the dimension number given to the shared base handler to Entity; resolving is inherited
 * from AbstractInputDimMemberHandler.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Input handler for the Entity dimension.
 */
public class EntityInputDimMemberHandler extends AbstractInputDimMemberHandler {

    public EntityInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, "Entity");
    }
}
