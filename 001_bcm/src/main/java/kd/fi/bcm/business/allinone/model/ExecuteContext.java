package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * What one consolidation step runs on: model, org, year, period and scenario, the currency path
 * of the current conversion (source first, then target), the org the run was started from, and
 * the report templates when the run comes from a report.
 */
public class ExecuteContext {

    private SimpleItem model;
    private SimpleItem org;
    private SimpleItem fy;
    private SimpleItem period;
    private SimpleItem scenario;
    private boolean forceExec;
    private List<Pair<Long, String>> nowPaths = new ArrayList<>(2);
    private Long entryOrgId;
    private List<Long> tempids = new ArrayList<>(4);
    private boolean fromRpt;

    public ExecuteContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario, boolean forceExec) {
        this.model = model;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.forceExec = forceExec;
        this.entryOrgId = org == null ? null : (Long) org.getId();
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
     * The currency path of the current conversion: (currency id, currency number), source first.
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
}
