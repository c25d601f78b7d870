/*
 * Sorts the template ids for one model, org, scenario, year, period and currency into six status
 * lists, which callers fill through the live lists the getters return. hasRecordTemNums is a
 * separate set of template numbers kept alongside them. The query methods combine the lists into
 * counts or new merged lists. The filter and clear methods shrink every list except the unweave
 * list.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReportEditStatus {

    // 所有查询已新建状态模板list
    private List<Long> unweaveTemplates = new ArrayList<Long>(16); // 未插入
    private List<Long> weavingTemplates = new ArrayList<Long>(16); // 已插入
    private List<Long> completeTemplates = new ArrayList<Long>(16); // 已填报
    private List<Long> commitTemplates = new ArrayList<Long>(16); // 已提交
    private List<Long> backTemplates = new ArrayList<Long>(16); // 已退回
    private List<Long> backapplyTemplates = new ArrayList<Long>(16); // 申请退回
    // 已上报或已提交查询已新建状态模板list
    public Set<String> hasRecordTemNums = new HashSet<>(16);
    //过滤条件
    private long modelId;
    private long orgId;
    private long scenarioId;
    private long yearId;
    private long periodId;
    private long currencyId;

    /**
     * The six filter values are set only here and have no setters.
     */
    public ReportEditStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId, long currencyId) {
        super();
        this.modelId = modelId;
        this.orgId = orgId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getScenarioId() {
        return scenarioId;
    }
    
    public long getYearId() {
		return yearId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public List<Long> getUnweaveTemplates() {
        return unweaveTemplates;
    }

    public List<Long> getWeavingTemplates() {
        return weavingTemplates;
    }

    public List<Long> getCompleteTemplates() {
        return completeTemplates;
    }

    public List<Long> getCommitTemplates() {
        return commitTemplates;
    }

    public List<Long> getBackTemplates() {
        return backTemplates;
    }

    public List<Long> getBackapplyTemplates() {
        return backapplyTemplates;
    }

    // 所有查询已新建的模板数量
    public int getAllReportCount() {
        // Counts every entry in all six lists, duplicates included.
        return this.getUnweaveTemplates().size() + this.getWeavingTemplates().size() + this.getCompleteTemplates().size()
                + this.getCommitTemplates().size() + this.getBackTemplates().size() + this.getBackapplyTemplates().size();
    }

    /**
     * Builds a new list from the five lists other than the unweave list, in a fixed order, keeping
     * duplicates; getExitRecordTemplates returns the same content.
     */
    public List<Long> getHasRptRecordTemplates() {
        List<Long> ids = new ArrayList<>(16);
        ids.addAll(this.getWeavingTemplates());
        ids.addAll(this.getCompleteTemplates());
        ids.addAll(this.getCommitTemplates());
        ids.addAll(this.getBackTemplates());
        ids.addAll(this.getBackapplyTemplates());
        return ids;
    }
    
    /**
     * Same as above, with the unweave ids placed first. For example, unweave [1] and commit [2, 2]
     * give [1, 2, 2].
     */
    public List<Long> getAllTemplates() {
        List<Long> ids = new ArrayList<>(16);
        ids.addAll(this.getUnweaveTemplates());
        ids.addAll(this.getWeavingTemplates());
        ids.addAll(this.getCompleteTemplates());
        ids.addAll(this.getCommitTemplates());
        ids.addAll(this.getBackTemplates());
        ids.addAll(this.getBackapplyTemplates());
        return ids;
    }
    
    public List<Long> getExitRecordTemplates() {
        List<Long> ids = new ArrayList<>(16);
        ids.addAll(this.getWeavingTemplates());
        ids.addAll(this.getCompleteTemplates());
        ids.addAll(this.getCommitTemplates());
        ids.addAll(this.getBackTemplates());
        ids.addAll(this.getBackapplyTemplates());
        return ids;
    }

    /**
     * removeAll drops every occurrence of each id from the five lists and leaves the unweave list
     * unchanged.
     */
    public void filterTemplates(Collection<Long> ids) {
    	this.getWeavingTemplates().removeAll(ids);
        this.getCompleteTemplates().removeAll(ids);
        this.getCommitTemplates().removeAll(ids);
        this.getBackTemplates().removeAll(ids);
        this.getBackapplyTemplates().removeAll(ids);
    }

    public void filterTemplate(long id) {
    	// Long.valueOf makes this call remove(Object) rather than remove(int index). Only the
    	// first occurrence in each list is removed, unlike in filterTemplates.
    	this.getWeavingTemplates().remove(Long.valueOf(id));
        this.getCompleteTemplates().remove(Long.valueOf(id));
        this.getCommitTemplates().remove(Long.valueOf(id));
        this.getBackTemplates().remove(Long.valueOf(id));
        this.getBackapplyTemplates().remove(Long.valueOf(id));
    }
    
    public boolean isAllCommit() {
    	// True when every list except the commit list is empty, whatever the commit list holds.
    	// Weaving [3] gives false, commit [5] alone gives true, and all lists empty also gives
    	// true.
    	return this.getUnweaveTemplates().isEmpty() && this.getWeavingTemplates().isEmpty() && this.getCompleteTemplates().isEmpty() && this.getBackTemplates().isEmpty() && this.getBackapplyTemplates().isEmpty();
    }
    
    public void clearAllTemplates() {
    	// Empties five lists but not the unweave list, so getAllReportCount can stay above zero
    	// afterwards.
    	this.getWeavingTemplates().clear();
        this.getCompleteTemplates().clear();
        this.getCommitTemplates().clear();
        this.getBackTemplates().clear();
        this.getBackapplyTemplates().clear();
    }

	public Set<String> getHasRecordTemNums() {
		return hasRecordTemNums;
	}

	/**
	 * Replaces the public field outright, so the set passed in is shared, not copied.
	 */
	public void setHasRecordTemNums(Set<String> hasRecordTemNums) {
		this.hasRecordTemNums = hasRecordTemNums;
	}
    
}
