package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * What one consolidation step runs on: model, org, year, period and scenario, the currency path
 * of the current conversion (source first, then target), the org the run was started from, and
 * the report templates when the run comes from a report; for a consolidation run also the
 * progress record, what the run skips and whether it works on the whole tree. Its text (toString)
 * is JSON, the form in which a run hands a context to the consolidation service.
 */
public class ExecuteContext {

    private SimpleItem model;
    private SimpleItem org;
    private SimpleItem fy;
    private SimpleItem period;
    private SimpleItem scenario;
    private boolean forceExec;
    private List<Pair<Long, String>> nowPaths;
    private Long entryOrgId;
    /**
     * Starts empty; setTempids replaces the list rather than filling it.
     */
    private List<Long> tempids = new ArrayList<>(4);
    private boolean fromRpt;
    /**
     * 0 means the run has no progress record; the abort check and the shutdown hook then do
     * nothing.
     */
    private long progressId;
    private boolean singleCalc;
    private boolean mergeAll;
    /**
     * Defaults to true: a new context is a detail-org consolidation until set otherwise.
     */
    private boolean csl = true;
    private boolean cslInOne;
    private String tmpscope;
    private boolean skipCheck;
    private boolean skipEcRule;
    private boolean skipPcRule;
    private boolean skipInvElim;
    private boolean skipCommPaperElim;
    private boolean skipIntrElim;
    /**
     * Keeps each message once, in the order first added.
     */
    private final Set<String> errorMsg = new LinkedHashSet<>();

    public ExecuteContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario, boolean forceExec) {
        this.model = model;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        // When true, steps run even where the status says the work already succeeded (see
        // doConvert).
        this.forceExec = forceExec;
        // With a null org the entry org stays null and isEntryCtx is false.
        this.entryOrgId = org == null ? null : org.getId();
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public boolean isForceExec() {
        return forceExec;
    }

    /**
     * The currency path of the current conversion: (currency id, currency number), source first;
     * null until a step resolved it.
     */
    public List<Pair<Long, String>> getNowPaths() {
        return nowPaths;
    }

    public void setNowPaths(List<Pair<Long, String>> nowPaths) {
        this.nowPaths = nowPaths;
    }

    /**
     * The org the merge run was started from; the org of the context unless set.
     */
    public Long getEntryOrgId() {
        return entryOrgId;
    }

    public void setEntryOrgId(Long entryOrgId) {
        this.entryOrgId = entryOrgId;
    }

    public List<Long> getTempids() {
        return tempids;
    }

    public void setTempids(List<Long> tempids) {
        this.tempids = tempids;
    }

    public boolean isFromRpt() {
        return fromRpt;
    }

    public void setFromRpt(boolean fromRpt) {
        this.fromRpt = fromRpt;
    }

    /**
     * Besides the currency path, progress and flags, the scenario is the only key that can change
     * after construction.
     */
    public void setScenario(SimpleItem scenario) {
        this.scenario = scenario;
    }

    /**
     * Whether this is the context the run was started with, on the org it was started from.
     */
    public boolean isEntryCtx() {
        // False when no entry org is set, so clearing it makes every context a non-entry one.
        return entryOrgId != null && entryOrgId.equals(org.getId());
    }

    /**
     * The merge progress record of the run (bcm_mergeprogressentity); 0 when there is none.
     */
    public long getProgressId() {
        return progressId;
    }

    public void setProgressId(long progressId) {
        this.progressId = progressId;
    }

    /**
     * Only the org itself is consolidated, not the orgs below it.
     */
    public boolean isSingleCalc() {
        return singleCalc;
    }

    public void setSingleCalc(boolean singleCalc) {
        this.singleCalc = singleCalc;
    }

    /**
     * The whole tree below the org is consolidated, level by level.
     */
    public boolean isMergeAll() {
        return mergeAll;
    }

    public void setMergeAll(boolean mergeAll) {
        this.mergeAll = mergeAll;
    }

    /**
     * True for the consolidation of a detail org, false for the merge of a parent org.
     */
    public boolean isCsl() {
        return csl;
    }

    public void setCsl(boolean csl) {
        this.csl = csl;
    }

    /**
     * The context is part of a one-step consolidation (the new flow).
     */
    public boolean isCslInOne() {
        return cslInOne;
    }

    public void setCslInOne(boolean cslInOne) {
        this.cslInOne = cslInOne;
    }

    public String getTmpscope() {
        return tmpscope;
    }

    public void setTmpscope(String tmpscope) {
        this.tmpscope = tmpscope;
    }

    public boolean isSkipCheck() {
        return skipCheck;
    }

    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }

    public boolean isSkipEcRule() {
        return skipEcRule;
    }

    public void setSkipEcRule(boolean skipEcRule) {
        this.skipEcRule = skipEcRule;
    }

    public boolean isSkipPcRule() {
        return skipPcRule;
    }

    public void setSkipPcRule(boolean skipPcRule) {
        this.skipPcRule = skipPcRule;
    }

    public boolean isSkipInvElim() {
        return skipInvElim;
    }

    public void setSkipInvElim(boolean skipInvElim) {
        this.skipInvElim = skipInvElim;
    }

    public boolean isSkipCommPaperElim() {
        return skipCommPaperElim;
    }

    public void setSkipCommPaperElim(boolean skipCommPaperElim) {
        this.skipCommPaperElim = skipCommPaperElim;
    }

    public boolean isSkipIntrElim() {
        return skipIntrElim;
    }

    public void setSkipIntrElim(boolean skipIntrElim) {
        this.skipIntrElim = skipIntrElim;
    }

    public void appendErrorMsg(Set<String> msgs) {
        // Messages already present keep their first position.
        errorMsg.addAll(msgs);
    }

    @Override
    public String toString() {
        // fastjson builds the text from the getters, so a field needs a getter to be handed on
        // with the context.
        return JSON.toJSONString(this);
    }
}
