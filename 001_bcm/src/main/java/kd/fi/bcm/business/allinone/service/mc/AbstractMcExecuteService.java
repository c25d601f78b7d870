/*
 * Wraps the merge-control execute path so that it runs against the right scenario and ends with an
 * operation-log entry. executeService first checks whether the referenced data is locked. If it
 * is, the method swaps the context's scenario for the quoted scenario and then delegates to the
 * base class. afterExecuteService writes one success or failure log line per organization.
 * updateParentStatus lets subclasses push one currency's status up to the parent merge node, using
 * the same context coordinates.
 */
package kd.fi.bcm.business.allinone.service.mc;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public abstract class AbstractMcExecuteService extends AbstractExecuteService {
    @Override
    public void executeService(ExecuteContext ctx) {
        // Assigned before the lock check because the lookups below read the model, scenario,
        // period and org through _ctx.
        this._ctx = ctx;
        //校验引用数据是否锁定
        if (MergeControlHelper.isQuoteLocked(_ctx.getModel().getId(), _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId(), _ctx.getOrg().getId())) {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(), _ctx.getScenario().getId());
            Long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            // A locked scenario with no positive quoted scenario id returns here, so the base
            // service is not run at all.
            if (null == quoteSceneId || quoteSceneId <= 0) {
                return;
            }
            IDNumberTreeNode quoteSceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(), quoteSceneId);
            // An unknown quoted scenario leaves the original scenario in place. setScenario
            // changes the same context object that _ctx holds, so every later read sees the swap.
            if (quoteSceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                ctx.setScenario(SimpleItem.newOne(quoteSceneNode.getId(), quoteSceneNode.getNumber()));
            }
        }
        super.executeService(ctx);
    }

    @Override
    protected void afterExecuteService() {
        Long modelId = _ctx.getModel().getId();
        String orgNumber = _ctx.getOrg().getNumber();
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, _ctx.getOrg().getId());
        String orgName = org.getName();
        String opDescription;
        // Any collected text marks the run as failed and is appended to the description after the
        // org number and name; an empty collector yields the success message.
        if (logCollector.length() > 0) {
            opDescription = String.format(ResManager.loadKDString("%1$s %2$s 操作失败:%3$s", "AbstractMcExecuteService_0", "fi-bcm-business", new Object[0]), orgNumber, orgName, logCollector.toString());
        } else {
            opDescription = String.format(ResManager.loadKDString("%1$s %2$s 操作成功", "AbstractMcExecuteService_1", "fi-bcm-business", new Object[0]), orgNumber, orgName);
        }
        OperationLogUtil.writeOperationLog(operateType(), opDescription, modelId, "bcm_mergecontrollist");
    }

    protected abstract String operateType();

    /**
     * 根据币别数据状态更新合并状态数据
     */
    protected void updateParentStatus(String currencyNumber) {
        MergeStatusService.getInstance().updateParentMergeStatusByCurrencyNum(_ctx.getModel().getId(),
                _ctx.getScenario().getId(),
                _ctx.getFy().getId(),
                _ctx.getPeriod().getId(),
                _ctx.getOrg().getNumber(), currencyNumber);
    }
}
