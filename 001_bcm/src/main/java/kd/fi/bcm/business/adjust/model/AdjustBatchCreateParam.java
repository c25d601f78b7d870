package kd.fi.bcm.business.adjust.model;

import java.util.function.BiFunction;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

/**
 * Parameter of a batch creation of adjustments: how the adjustments of one unit org are made. The
 * creator gets the operation context and the unit org's subtree, and returns the result of saving
 * what it made (one bill per adjustment, the saved ids as success ids, a message on failure).
 */
public class AdjustBatchCreateParam {

    /**
     * Nothing is cached: each create call runs the creator again.
     */
    private final BiFunction<AdjustOperationContext, OrgTreeNode, OperationResult> creator;

    public AdjustBatchCreateParam(BiFunction<AdjustOperationContext, OrgTreeNode, OperationResult> creator) {
        this.creator = creator;
    }

    /**
     * A null creator given to the constructor fails only here, not when the parameter is built.
     */
    public OperationResult create(AdjustOperationContext ctx, OrgTreeNode unitOrgTree) {
        return creator.apply(ctx, unitOrgTree);
    }
}
