/*
 * Builds the query filter that limits which members of one dimension can be chosen on a manual
 * adjustment. An invalid or unknown dimension id yields the condition 1 = 0, which matches
 * nothing. Otherwise the filter starts from the model and adds rules for Account, InternalCompany,
 * AuditTrail and Entity. It then adds the dimension id for non-system dimensions, the
 * shared-storage exclusion, any caller conditions and finally the permission filter.
 */
package kd.fi.bcm.formplugin.adjust.provider;

import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 调整维度取值范围提供者
 */
public class AdjustDimensionScopeProvider {


    /**
     * 获取调整单维度过滤条件
     */
    public static QFilter getManualDimensionScopeQFilter(AdjustOperationContext ctx, AdjustModel adjustModel, long dimId,   boolean isNeedFilterNoPerm, boolean isContainsShare, Consumer<QFilter> overConsumer) {
        if (!LongUtil.isvalidLong(dimId)) return new QFilter("1", "=", 0);
        Dimension dim = null;
        if ((dim = ctx.getSctx().getDimensionById(dimId)) == null) return new QFilter("1", "=", 0);
        QFilter qf = new QFilter("model", "=", ctx.getModelId());
        switch (dim.getNumber()){
            case "Account":
                // Keeps members that are either non-leaf or not of calculated type.
                qf.and(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
                break;
            case "InternalCompany":
                VersionParam versionParam = AdjustOperationHelper.createVersionParam(ctx.getModelId(), adjustModel.getScenarioId(), adjustModel.getYearId(), adjustModel.getPeriodId());
                IDNumberTreeNode rootNode = BcmThreadCache.findMemberByNum(ctx.getModelNum(), dim.getNumber(), dim.getNumber());
                // The internal company scope is built from the dimension's root member, which is
                // found by the dimension number. It is then applied to the adjustment's scenario,
                // year and period, and only leaf members pass.
                MembRangeItem item = new MembRangeItem(dim.getEntity(), rootNode.getId(), rootNode.getLongNumber(), dim.getNumber(), RangeEnum.VALUE_50.getValue(), false, ctx.getModelId());
                qf.and("isleaf", "=", "1");
                qf.and(item.buildFilterByScope4Ic(versionParam));
                break;
            case "AuditTrail":
                qf.and("isleaf", "=", "1");
                qf.and("datasource", "=", "3");
                break;
            case "Entity":
                qf.and("isexchangerate", "=", "0");
                if(OrgRelaProcessMembPool.isRelaProcess(adjustModel.getProcess())){
                    IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", adjustModel.getMergeId());
                    // For a relation process, the pattern longnumber + "!%" matches only members
                    // below the merge node and not the node itself; otherwise only the merge node
                    // is allowed.
                    qf.and( new QFilter("longnumber", "like", orgNode.getLongNumber() + "!%"));
                }else {
                    qf.and(new QFilter("id", "=", adjustModel.getMergeId()));
                }
                break;
        }
        if(!dim.isIssys()){
            qf.and("dimension.id", "=", dimId);
        }
        if (!isContainsShare)
            qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        if(overConsumer != null){
            // The caller's extra conditions are applied after the built-in ones and before the
            // permission filter.
            overConsumer.accept(qf);
        }
        if (isNeedFilterNoPerm) {
            qf.and(PermissionServiceImpl.getInstance(ctx.getModelId()).getReadOrWritePermFilter(dimId, dim.getEntity(), "id"));
        }
        return qf;
    }


}
