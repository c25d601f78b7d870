package kd.fi.bcm.business.allinone.service.csl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.BcmTransferException;

/**
 * One step of the one-step consolidation on an org node: the org's business rules, the
 * current-period and year-to-date data, the extension-data conversion and the currency conversion
 * into its parent's currency. The step is skipped when the org's flow is submitted or its data
 * period is not open. Errors are collected while the step runs; at its end they go into the run's
 * progress record and are raised as one BcmCslException, so the dispatcher sees the org failed.
 */
public abstract class AbstractCslExecuteService extends AbstractExecuteService {

    /**
     * The currency conversion is to run even when the org's conversion already succeeded: set once
     * the calculation ran, since it changed the data the conversion starts from.
     */
    protected boolean needDoCvt;

    protected AbstractCslExecuteService(OrgNode orgNode) {
        // Set before executeService, so the base class does not build the node from the context.
        this.orgNode = orgNode;
    }

    /**
     * The members the org's rule scripts run on.
     */
    protected abstract ScopeBuilder genRunScriptScope();

    @Override
    protected boolean willSkipExecuteService() {
        // The flow check comes first; the period-open query runs only for an org that is not
        // submitted.
        return status.getFlow().isSubmit()
                || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(), _ctx.getModel().getNumber(),
                orgNode.getNumber(), _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId());
    }

    /**
     * A failed step is written into the run's progress record (when there is one) and raised.
     */
    @Override
    protected void afterExecuteService() {
        // Nothing collected means the step succeeded: nothing is written and nothing is raised.
        if (logCollector.length() == 0) {
            return;
        }
        // E.g. "ORG01: msg1\nmsg2"; trim drops the newline collectLog adds after the last error.
        String failure = orgNode.getNumber() + ": " + logCollector.toString().trim();
        if (_ctx.getProgressId() != 0) {
            DynamicObject progress = BusinessDataServiceHelper.loadSingle(_ctx.getProgressId(), "bcm_mergeprogressentity");
            // Appended under the failures of other orgs already in the same record.
            progress.set("failedlog", progress.getString("failedlog") + "\n" + failure);
            // One failed org marks the whole run as failed.
            progress.set("fstatus", ProgressStatusEnum.FAIL.getCode());
            SaveServiceHelper.save(new DynamicObject[]{progress});
        }
        // Raised after the save, so the record shows the failure even when the caller catches
        // this.
        throw new BcmCslException(failure);
    }

    /**
     * Sets the calculate status of the org's entity-currency row and resets its check status; at
     * the begin with the begin time (clearing the end time), else with the end time. A submitted
     * row is left as it is.
     */
    protected void updateCalculateStatus(String calculateStatus, boolean isBegin) {
        MergeData mergeData = loadMergeData();
        DynamicObject ecData = mergeData.getEcData();
        // Without an entity-currency row nothing is written; a submitted row keeps its status and
        // times.
        if (ecData != null && !mergeData.getMergeStatus().getFlow().isSubmit()) {
            ecData.set("calculatestatus", calculateStatus);
            // Reset to "B" at both the begin and the end update.
            ecData.set("chkstatus", "B");
            // The begin time is kept at the end; at the begin the end time is cleared, so a row
            // with a begin time and no end time has not finished.
            ecData.set("begintime", isBegin ? TimeServiceHelper.now() : ecData.get("begintime"));
            ecData.set("endtime", isBegin ? null : TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{ecData});
        }
    }

    /**
     * The org's rules of the entity input and entity adjustment processes, in its own currency.
     */
    protected void doCalcBizRule() {
        executeBizRule(Arrays.asList("EIRpt", "ERAdj"), orgNode.getEC());
    }

    /**
     * The rules of the org's processes kept under its parent (the parent_child processes), in its
     * own currency.
     */
    protected void executeAdjAndElimBizRule() {
        // The pool's processes, in its order, run in the org's own currency.
        executeBizRule(Arrays.asList(OrgRelaProcessMembPool.getRelaProcessMembPool().toArray(new String[0])), orgNode.getEC());
    }

    /**
     * The org's current-period and year-to-date data in its own currency; the period was found open
     * before the step ran.
     */
    protected void generateDataOfCurrPeriodOrYDT() {
        // The currency id is found by the org's currency number in the model.
        ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(SimpleItem.toPair(_ctx.getModel()), Pair.onePair(orgNode.getId(), orgNode.getNumber()),
                SimpleItem.toPair(_ctx.getFy()), SimpleItem.toPair(_ctx.getPeriod()), SimpleItem.toPair(_ctx.getScenario()),
                Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), orgNode.getEC()).getId(), orgNode.getEC()), false);
    }

    /**
     * The org's extension data converted into the currencies above it; the errors are collected
     * (a closed period or a submitted flow is a tip, not an error).
     */
    protected void doExtDataConvert() {
        ResultBox result = ExtConvertServiceHelper.convertExtModelsForMerge(_ctx);
        // Only the error list is read; tips in the result are not collected.
        for (MessageInfo error : result.getErrorList()) {
            collectLog(new BcmTransferException(error.getMessage()));
        }
    }

    /**
     * The org's data converted along its path into its parent's currency, with the parent-currency
     * rules unless the context skips them. It runs when the calculation asked for it, when the run
     * is forced, or when the conversion has not succeeded yet. Conversion messages are collected.
     */
    protected void doConvert() {
        // Skipped only when all three hold: no calculation asked for it, the run is not forced,
        // and the conversion already succeeded.
        if (!needDoCvt && !_ctx.isForceExec() && status.getConvert().isSuccess()) {
            return;
        }
        BaseData baseData = new BaseData(_ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
        // The path runs from the org's own currency to its parent's.
        List<Pair<Long, String>> paths = ConvertServiceHelper.getOrgConvertPath(baseData, SimpleVo.newOne(orgNode.getNumber(), orgNode.getId())).toList();
        // !isSkipPcRule: the parent-currency rules run unless the context skips them.
        Set<String> msgs = ConvertServiceHelper.convertByPath(paths, SimpleItem.toPair(_ctx.getModel()), Pair.onePair(orgNode.getId(), orgNode.getNumber()),
                SimpleItem.toPair(_ctx.getFy()), SimpleItem.toPair(_ctx.getPeriod()), SimpleItem.toPair(_ctx.getScenario()), false, !_ctx.isSkipPcRule());
        if (!msgs.isEmpty()) {
            // All messages of one conversion become one collected error; they are also kept on the
            // context.
            collectLog(new BcmTransferException(String.join("\n", msgs)));
            _ctx.appendErrorMsg(msgs);
        }
    }
}
