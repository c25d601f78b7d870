package kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

/**
 * Batch creation of adjustments for one unit org: makes them through the create parameter and
 * reports each one made to the record log (a success per saved adjustment, the failure message
 * under the org's name otherwise).
 */
public class UnitOrgTask {
    private final AdjustOperationContext ctx;
    private final AdjustBatchCreateParam param;
    private final OrgTreeNode unitOrgTree;
    private final AdjRecordLog log;

    public UnitOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode unitOrgTree, AdjRecordLog log) {
        this.ctx = ctx;
        this.param = param;
        this.unitOrgTree = unitOrgTree;
        this.log = log;
    }

    /**
     * Does nothing when the unit org is not in the org tree.
     */
    public void excute() {
        // An org missing from the tree is neither counted nor reported.
        if (unitOrgTree == null) {
            return;
        }
        OperationResult result = param.create(ctx, unitOrgTree);
        // Every adjustment made counts once and every saved one counts as a success, so failures
        // are the count minus the successes.
        for (int i = 0; i < result.getBillCount(); i++) {
            log.addCount();
        }
        for (int i = 0; i < result.getSuccessPkIds().size(); i++) {
            log.addSuccessCount();
        }
        // A null or empty message adds no error line.
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            log.addErrorMsg(unitOrgTree.getName() + ": " + result.getMessage());
        }
    }
}
