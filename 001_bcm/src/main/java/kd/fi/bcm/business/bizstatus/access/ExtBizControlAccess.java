package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Extension data can be edited only on its own members: a cell is stopped when its process or
 * audit trail is a parent member, or when its (fixed) entity is a parent member of a group that
 * takes part in merge, since such data is the sum of the members below.
 */
public class ExtBizControlAccess extends AbstractBizStatusAccess {

    private boolean entityIsParent;

    public ExtBizControlAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        // Worked out once per query from the fixed entity. The entity is looked up only when the
        // group takes part in merge; then the fixed dimension must hold it.
        entityIsParent = _ctx.getQueryCommandInfo().isBizGroupInMerge()
                && !getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).isLeaf();
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // A parent entity stops every cell without any member lookup. Otherwise the cell must hold
        // process and audit trail members that exist in the model.
        return entityIsParent
                || !getMember(DimTypesEnum.PROCESS.getNumber(), comb.get(DimTypesEnum.PROCESS.getNumber())).isLeaf()
                || !getMember(DimTypesEnum.AUDITTRIAL.getNumber(), comb.get(DimTypesEnum.AUDITTRIAL.getNumber())).isLeaf();
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode();
    }
}
