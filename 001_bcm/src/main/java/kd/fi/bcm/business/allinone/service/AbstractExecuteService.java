package kd.fi.bcm.business.allinone.service;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;

/**
 * One consolidation step on the org of a context: reads the org's merge status, and unless the
 * step is to be skipped runs beforeExecuteService and doExecuteService; afterExecuteService always
 * runs. Errors of the step are gathered in logCollector rather than thrown.
 */
public abstract class AbstractExecuteService {

    protected static final Log logger = LogFactory.getLog(AbstractExecuteService.class);

    protected ExecuteContext _ctx;
    protected OrgNode orgNode;
    protected McStatus status;
    /**
     * Never cleared, so a reused service instance still holds the errors of its earlier runs.
     */
    protected final StringBuilder logCollector = new StringBuilder();

    public void executeService(ExecuteContext ctx) {
        this._ctx = ctx;
        // A node set by a subclass constructor is kept; otherwise it is built once from the
        // context's org and reused on later calls.
        if (orgNode == null) {
            orgNode = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(),
                    ctx.getPeriod().getId()).genOrgNode(ctx.getOrg().getId());
        }
        // Read before the skip check, since subclasses decide skipping from it; reading it can
        // create the status rows.
        status = getStatus();
        if (!willSkipExecuteService()) {
            beforeExecuteService();
            doExecuteService();
        }
        // Runs even when the step was skipped, but not when doExecuteService throws.
        afterExecuteService();
    }

    protected void beforeExecuteService() {
    }

    protected abstract void doExecuteService();

    protected void afterExecuteService() {
    }

    protected boolean willSkipExecuteService() {
        return false;
    }

    /**
     * The merge status of the context's org; its status rows are made when missing.
     */
    public McStatus getStatus() {
        return loadMergeData().getMergeStatus();
    }

    protected MergeData loadMergeData() {
        return MergeStatusService.getInstance().getOrInitMcData(_ctx.getModel().getId(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId(), _ctx.getOrg().getId());
    }

    /**
     * The errors the step collected, one a line; empty when it ran clean.
     */
    public String getCollectedLog() {
        return logCollector.toString();
    }

    protected void collectLog(Exception e) {
        // One line per error; a null message is written as "null".
        logCollector.append(e.getMessage()).append('\n');
    }

    protected IBizRuleExecuteService getBizRuleExecuteService() {
        return new BizRuleExecuteService(_ctx, orgNode);
    }

    protected void executeBizRule(List<String> processes, String currency) {
        getBizRuleExecuteService().executeRule(processes, currency);
    }
}
