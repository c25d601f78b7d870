/*
 * Runs batch adjustment creation for a single organization. It first checks that an organization
 * tree has been set through setOrgTreeNode and that the organization exists in the model's entity
 * members, and returns quietly if either check fails. Otherwise it hands that organization's
 * subtree to UnitOrgTask, together with the shared context, the parameters and the progress log.
 */
package kd.fi.bcm.business.adjust.operation;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask.UnitOrgTask;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 按单个组织执行批量生成调整的任务
 */
public class AdjustBatchOrgTreeNodeThreadExcute {
    private final AdjustOperationContext ctx;
    private final AdjustBatchCreateParam param;
    private final Long unitOrg;
    private final AdjRecordLog log;
    private OrgTreeNode orgTreeNode;

    public AdjustBatchOrgTreeNodeThreadExcute(AdjustOperationContext ctx, Long unitOrg, AdjustBatchCreateParam param, AdjRecordLog log) {
        this.ctx = ctx;
        this.param = param;
        this.unitOrg = unitOrg;
        this.log =log;
    }

    public void setOrgTreeNode(OrgTreeNode orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }

    public OrgTreeNode getOrgTreeNode() {
        return orgTreeNode;
    }


    public void excute() {
        if (this.getOrgTreeNode() == null) {
            return;
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(this.ctx.getModelNum(),this.unitOrg);
        if(IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            return;
        }
        // Gives this thread a fresh cache key prefix in ThreadCache before the task runs, so each
        // run starts under its own key.
        ThreadCache.put("cache_node_prefix", GlobalIdUtil.genStringId());
        // The subtree is looked up by the organization id as a string; the 10 is passed to
        // getTreeNode unchanged.
        OrgTreeNode unitOrgTree = this.getOrgTreeNode().getTreeNode(this.unitOrg.toString(),10);
        new UnitOrgTask(ctx,param,unitOrgTree,this.log).excute();
    }

}
