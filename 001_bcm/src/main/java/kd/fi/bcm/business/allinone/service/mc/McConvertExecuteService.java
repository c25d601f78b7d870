/*
 * Runs the currency-conversion step for one organization in merge control. If the EC calculation
 * has not succeeded, it first runs McCalculateExecuteService on the same context. It derives the
 * conversion path when the context has none, then converts along that path. With no path, but with
 * a PC that differs from the EC, it runs the IRpt and RAdj rules in the PC instead. The field
 * cvtCurrencyNumber is filled from the path or the PC and shared by the status methods: it selects
 * which PC status row is reset, finalized and pushed to the parent.
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.BcmTransferException;

public class McConvertExecuteService extends AbstractMcExecuteService {
    /**
     * Currency of the PC status row this run works on. While it is null, PC status updates and the
     * parent refresh are skipped.
     */
    private String cvtCurrencyNumber = null;

    @Override
    protected void beforeExecuteService() {
        // 传参中若有CslInOne，则走新流程
        if (!_ctx.isCslInOne()) {
            // With exactly two path steps whose p2 values differ, the second step's p2 is taken as
            // the currency between the steps. Two equal p2 values, or any other step count, leave
            // the field unchanged.
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2
                    && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                //两步骤之间的币别
                cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
            }
            //重置PC状态
            updatePcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {

        // A calculation that has not succeeded is rerun inline before converting. The nested
        // service shares this context, so any scenario swap it makes also applies here.
        if (!status.getCalculate().isSuccess()){
            new McCalculateExecuteService().executeService(_ctx);
        }
        // Missing paths are derived from the org's conversion path and stored back on _ctx, so
        // later lookups in this run see them.
        if (_ctx.getNowPaths() == null){
            BaseData baseData = new BaseData(_ctx.getModel().getId(),_ctx.getScenario(),_ctx.getFy(),_ctx.getPeriod());
            PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(baseData, SimpleVo.newOne(_ctx.getOrg()));
            _ctx.setNowPaths(cvtPaths.toList());
        }
        try {
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() != 0) {
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                // Recomputed here because the paths may only just have been derived above.
                if (_ctx.getNowPaths().size() == 2
                        && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                    //两步骤之间的币别
                    cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
                }
                // 货币转换
                Set<String> msg = ConvertServiceHelper.convertByPath(_ctx.getNowPaths(), model, entity, fy,
                        period, scenario, false, !_ctx.isSkipPcRule());
                // A non-empty message set counts as failure. The messages are joined one per line
                // into a single exception for collectLog and are also added to the context's error
                // messages.
                if (!msg.isEmpty()) {
                    StringBuilder errorTip = new StringBuilder();
                    msg.forEach(m->errorTip.append(m).append('\n'));
                    collectLog(new BcmTransferException(errorTip.toString()));
                    _ctx.appendErrorMsg(msg);
                }
            } else if (!Objects.equals(orgNode.getEC(), orgNode.getPC()) && orgNode.getPC() != null){
                //增加一个目标币别业务规则的执行
                cvtCurrencyNumber = orgNode.getPC();
                // With no path, PC rules still run when the org has a PC different from its EC. A
                // null PC, or a PC equal to the EC, does nothing.
                getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), cvtCurrencyNumber);

            }
        } catch (Exception e) {
            // The exception message goes both to the context error list and to collectLog, so
            // callers reading the context also see it.
            Set<String> errorMsg = new HashSet<>(2);
            errorMsg.add(e.getMessage());
            _ctx.appendErrorMsg(errorMsg);
            collectLog(e);
            logger.error(e.getMessage(), e);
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

        if (logCollector.length() == 0) {
            updatePcStatus("C", false);
        } else {
            isSuccess = false;
            updatePcStatus("E", false);
        }
        // The parent is refreshed only when a conversion currency is known.
        if (null != cvtCurrencyNumber){
            // 父节点状态更新
            updateParentStatus(cvtCurrencyNumber);
        }

        if (isSuccess) {
            // 触发勾稽
            FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
            // The check-up task is queued with "2", whereas the calculation service passes "1".
            DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(), false);
            // 更新勾稽容差检查任务
            MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), false, "2");
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CONVERT.getName();
    }

    /**
     * 校验业务规则执行前，是否要跳过服务执行
     **/
    @Override
    protected boolean willSkipExecuteService() {
        // Checks the PC flow and the conversion result in place of the EC ones. The open-period
        // check runs only if neither earlier condition holds.
        return status.getPcFlow().isSubmit() ||
                (_ctx.isSkipPcRule() && status.getConvert().isSuccess()) ||
                //实体期间状态不为打开状态，不执行服务
                !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(),
                        _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), _ctx.getScenario().getId(),
                        _ctx.getFy().getId(), _ctx.getPeriod().getId());
    }

    @Override
    public McStatus getStatus() {
        Long modelId = _ctx.getModel().getId();
        Long scenarioId = _ctx.getScenario().getId();
        Long fyId = _ctx.getFy().getId();
        Long periodId = _ctx.getPeriod().getId();
        Long orgId = _ctx.getOrg().getId();

        // getStatus also sets cvtCurrencyNumber, so the status it returns comes from the same
        // currency row that the later updates use. Without a two-step path, the field's current
        // value, possibly null, is passed on.
        if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2
                && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
            //两步骤之间的币别
            cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
        }
        MergeData mcData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, cvtCurrencyNumber);
        return mcData.getMergeStatus();
    }

    /**
     * 合并层级转换节点状态
     */
    private void updatePcStatus(String status, boolean reset) {
        // Without a known conversion currency there is no PC row to update.
        if (cvtCurrencyNumber == null) {
            return;
        }
        Long modelId = _ctx.getModel().getId();
        Long scenarioId = _ctx.getScenario().getId();
        Long fyId = _ctx.getFy().getId();
        Long periodId = _ctx.getPeriod().getId();
        Long orgId = _ctx.getOrg().getId();
        MergeData mergeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, cvtCurrencyNumber);
        DynamicObject pcData = mergeData.getPcData();
        // A missing PC row or a submitted PC flow leaves the data as it is.
        if (pcData == null || mergeData.getMergeStatus().getPcFlow().isSubmit()) {
            return;
        }
        pcData.set("calculatestatus", status);
        pcData.set("chkstatus", "B");
        // reset stamps the begin time and clears the end time; the closing call stamps only
        // endtime.
        if (reset) {
            pcData.set("begintime", TimeServiceHelper.now());
            pcData.set("endtime", null);
        } else {
            pcData.set("endtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[]{pcData});
    }
}
