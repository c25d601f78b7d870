/*
 * Carries the shared parameters of a report fill-in task: the model, scenario, year and period
 * from AbstractContext, plus organisation, currency, template catalog, statuses, consolidation
 * scheme, tabs, process, tab info and report ids. Each of the three constructors fills a different
 * subset, and the fields it skips stay 0 or null until their setters are called. Organisation and
 * currency nodes are looked up in BcmThreadCache by model number, and they feed the derived real
 * currency, the DC check and the base organisation.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

/**
 * 数据填报任务公共参数
 *
 */
public class WorkBenchContext extends AbstractContext {
	/**
	 * 单据选择组织
	 */
	private long selectOrg;
	/**
	 * 页面选择币别
	 */
	private long currencyId;
	/**
	 * 报表模板分类
	 */
	private long templateCatalogId;
	/**
	 * 过程状态
	 */
	private List<String> status;
	/**
	 * 合并方案
	 */
	private long cslschemeId;
	
	
	/**
	 * Filled only through setTabs; no constructor sets it.
	 */
	private List<ReportTabInfo> tabs;

	/**
	 * 过程
	 */
	private String process;
	/**
	 * 动态多页签信息
	 */
	private ReportTabInfo tabInfo;

	/**
	 * 报表id集合
	 */
	private Set<Long> reports;
	
	public WorkBenchContext(long modelId, long scenarioId, long fyId, long periodsId, long selectOrg,
			long currencyId,String process,ReportTabInfo tabInfo) {
		super(modelId, scenarioId, fyId, periodsId);
		this.selectOrg = selectOrg;
		this.currencyId = currencyId;
		this.process = process;
		this.tabInfo = tabInfo;
	}
	
	public WorkBenchContext(long modelId, long scenarioId, long fyId, long periodsId, long selectOrg,
			long currencyId) {
		super(modelId, scenarioId, fyId, periodsId);
		this.selectOrg = selectOrg;
		this.currencyId = currencyId;
	}
	

	public WorkBenchContext(long modelId, long scenarioId, long fyId, long periodId, long selectOrg,
			long templateCatalogId, long currencyId, List<String> status, long cslschemeId) {
		super(modelId, scenarioId, fyId, periodId);
		this.selectOrg = selectOrg;
		this.templateCatalogId = templateCatalogId;
		this.currencyId = currencyId;
		this.status = status;
		this.cslschemeId = cslschemeId;
	}

	public long getSelectOrg() {
		return selectOrg;
	}

	public void setSelectOrg(long selectOrg) {
		this.selectOrg = selectOrg;
	}
	/**
	 * Looks up the selected organisation's id in the entity dimension of the current model.
	 */
	public IDNumberTreeNode getSelectOrgTreeNode() {
		return BcmThreadCache.findNodeById(getModelNum(), DimTypesEnum.ENTITY.getNumber(), getSelectOrg());
	}
	public IDNumberTreeNode getCurrencyTreeNode() {
		return BcmThreadCache.findNodeById(getModelNum(), DimTypesEnum.CURRENCY.getNumber(), getCurrencyId());
	}

	public long getTemplateCatalogId() {
		return templateCatalogId;
	}

	public void setTemplateCatalogId(long templateCatalogId) {
		this.templateCatalogId = templateCatalogId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public long getRealCurrencyId() {
		// When the selected currency is DC or EC, the organisation's own currency number is
		// resolved to an id. If that lookup finds nothing, the selected currency id is returned
		// instead.
		if (isDC()) {
			IDNumberTreeNode node = BcmThreadCache.findMemberByNum(getModelNum(), DimTypesEnum.CURRENCY.getNumber(),
					getSelectOrgTreeNode().getCurrency());
			if (node != IDNumberTreeNode.NotFoundTreeNode) {
				return node.getId();
			}
		} 
		return getCurrencyId();
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public boolean isDC() {
		// An unknown currency id yields false; only the member numbers "DC" or "EC" yield true.
		IDNumberTreeNode currencyTreeNode = getCurrencyTreeNode();
		boolean isDc = false;
		if (currencyTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
			isDc = ("DC".equals(currencyTreeNode.getNumber()) || "EC".equals(currencyTreeNode.getNumber()));
		}
		return isDc;
	}

	public long getBaseOrg() {
		IDNumberTreeNode orgTreeNode = getSelectOrgTreeNode();
		long baseOrg = selectOrg;
		if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
			// A non-zero copyfromId wins: an org copied from id 42 returns 42. Otherwise, or when
			// the org node isn't found, selectOrg is returned.
			baseOrg = orgTreeNode.getCopyfromId() != 0 ? orgTreeNode.getCopyfromId() : selectOrg;
		}
		return baseOrg;
	}

	public List<String> getStatus() {
		return status;
	}

	public void setStatus(List<String> status) {
		this.status = status;
	}

	public long getCslschemeId() {
		return cslschemeId;
	}

	public void setCslschemeId(long cslschemeId) {
		this.cslschemeId = cslschemeId;
	}

	public List<ReportTabInfo> getTabs() {
		return tabs;
	}

	public void setTabs(List<ReportTabInfo> tabs) {
		this.tabs = tabs;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public ReportTabInfo getTabInfo() {
		return tabInfo;
	}

	public void setTabInfo(ReportTabInfo tabInfo) {
		this.tabInfo = tabInfo;
	}

	public Set<Long> getReports() {
		return reports;
	}

	public void setReports(Set<Long> reports) {
		this.reports = reports;
	}

}
