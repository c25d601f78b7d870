/*
 * Runs the EC calculation step for one organization in merge control. Before the run it marks the
 * EC status row as started. The run executes the EIRpt and ERAdj business rules in the org's own
 * currency, then generates current-period data with that currency fixed. Afterwards it records the
 * outcome on the EC row, puts every conversion row back to B, refreshes the parent's status and,
 * on success, queues a check-up task. When the context is flagged CslInOne, only the business
 * rules run; the status bookkeeping and data generation are left out.
 */
package kd.fi.bcm.business.allinone.service.mc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;

public class McCalculateExecuteService extends AbstractMcExecuteService {

    @Override
    protected void beforeExecuteService() {
        // 传参中若有CslInOne，则走新流程
        if (!_ctx.isCslInOne()) {
            // 重置EC状态
            updateEcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        try {
            // 1. EC业务规则
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), _ctx.getOrg().getId());
            // org.getCurrency() is the org's own currency number; it selects which currency the EC
            // rules run in.
            executeBizRule(Lists.newArrayList("EIRpt", "ERAdj"), org.getCurrency());

            // 传参中若有CslInOne，则走新流程
            if (!_ctx.isCslInOne()) {
                // EC币别ID
                Long ecId = MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), org.getCurrency()).getId();
                // 2. 当期数据生成
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                // 固定币别为EC
                Pair<Long, String> currency = Pair.onePair(ecId, org.getCurrency());
                boolean isControl = false;
                ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(model, entity, fy, period, scenario, currency, isControl);
            }
        } catch (Exception e) {
            // Errors are caught and handed to collectLog instead of being thrown, so the caller
            // keeps running.
            logger.error(e.getMessage(), e);
            collectLog(e);
        }

    }

    @Override
    protected void afterExecuteService() {
        // 传参中若有CslInOne，则走新流程
        // 如果服务要跳过则不更新状态
        if (_ctx.isCslInOne() || willSkipExecuteService()) {
            return;
        }
        super.afterExecuteService();

        boolean isSuccess = true;

        // An empty log means success and the EC row becomes C. Otherwise the row becomes E and no
        // check-up task is triggered.
        if (logCollector.length() == 0) {
            updateEcStatus("C", false);
        } else {
            isSuccess = false;
            updateEcStatus("E", false);
        }

        // 更新所有转换节点状态
        updateAllConvertStatus();

        // 父节点状态更新
        updateParentStatus(orgNode.getEC());

        if (isSuccess) {
            // 触发勾稽
            FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
            // The CheckUp progress record is saved first because its id is passed to checkUpChk.
            // The trailing "1" differs from the "2" that the conversion service passes.
            DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(), false);
            // 更新勾稽容差检查任务
            MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), false, "1");
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CALCULATE.getName();
    }


    /**
     * 校验业务规则执行前，是否要跳过服务执行
     **/
    @Override
    protected boolean willSkipExecuteService() {
        // True when the EC flow is already submitted, when EC rules are to be skipped and the last
        // calculation succeeded, or when the entity's period is not open. The period check is
        // reached only if the first two conditions are false.
        return status.getFlow().isSubmit() ||
                (_ctx.isSkipEcRule() && status.getCalculate().isSuccess()) ||
                //实体期间状态不为打开状态，不执行服务
                !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(),
                        _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), _ctx.getScenario().getId(),
                        _ctx.getFy().getId(), _ctx.getPeriod().getId());
    }

    /**
     * 更新EC状态
     **/
    private void updateEcStatus(String status, boolean isBegin) {
        MergeData mergeData = loadMergeData();
        DynamicObject ecData = mergeData.getEcData();
        // With no EC row, or with a submitted flow, nothing is written. The status parameter
        // shadows the inherited status field.
        if (ecData == null || mergeData.getMergeStatus().getFlow().isSubmit()) {
            return;
        }
        ecData.set("calculatestatus", status);
        //更新校验状态
        ecData.set("chkstatus", "B");
        // At the start, the begin time is stamped and the end time cleared, so the row shows as
        // running until the closing call sets endtime.
        if (isBegin) {
            ecData.set("begintime", TimeServiceHelper.now());
            ecData.set("endtime", null);
        } else {
            ecData.set("endtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[]{ecData});
    }

    /**
     * 更新所有转换节点状态
     * 只更新计算状态、校验状态
     *
     **/
    private void updateAllConvertStatus() {
        MergeData mergeData = loadMergeData();
        List<DynamicObject> allConvertList = mergeData.getAllConvertData();
        // After a calculation, every conversion row, whatever its state, is set back to B for both
        // calculation and check status. An empty list saves an empty array.
        for (DynamicObject convertData : allConvertList) {
            convertData.set("calculatestatus", "B");
            //更新校验状态
            convertData.set("chkstatus", "B");
        }
        SaveServiceHelper.save(allConvertList.toArray(new DynamicObject[0]));
    }

}
