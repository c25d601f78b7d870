/*
 * Builds the status-grouping tab data for the report workbench from the tabs held by the plugin's
 * ReportTabManager and keeps that data in step with the multi-tab control "tabap". Each report tab
 * becomes one CustomStatusTab with a name, a status label, a colour and an icon, all stored under
 * the single control key "customcontrolap". The pushes to the front end go through methods
 * inherited from ICustomStatusTabAp, since this class declares no other parent. All state is read
 * through the plugin, apart from the last active tab id, which is kept in the page cache.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.statustab.CustomEventEnum;
import kd.fi.bcm.common.statustab.CustomStatusTab;
import kd.fi.bcm.common.statustab.CustomStatusTabAp;
import kd.fi.bcm.common.statustab.FrontMethodEnum;
import kd.fi.bcm.common.statustab.ICustomStatusTabAp;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
  * 按填报/审核/汇报状态分组控制器
  *
  */
public class ReportStatusTabsController implements ICustomStatusTabAp {
	/**
	 * Source of the view, the page cache and the ReportTabManager; this class stores no tab state
	 * of its own.
	 */
	private ReportWorkBenchPlugin plugin;
	/**
	 * Key of the only entry in the map returned by fillInitTabsInfo, and the control key passed to
	 * every update call below.
	 */
	public static final String CUSTOMCONTROLAP = "customcontrolap";
	/**
	 * 多页签组件标识,勿轻易修改
	 */
	protected static final String REPORT_TAB = "tabap";


    public ReportStatusTabsController(ReportWorkBenchPlugin plugin) {
		this.plugin = plugin;
	}

    /**
     * 初始状态分组控件数据
     */
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        // One-entry map from the control key to status data built from every tab the manager
        // holds.
        return MapInitHelper.ofMap(getStatusTabControlKey(), initCustomStatusTabAp(plugin.getReportTabInfoManager()));
    }

    private CustomStatusTabAp initCustomStatusTabAp(ReportTabManager tabManager) {
        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();
        customStatusTabAp.setCustomStatusTabs(initCustomStatusTabs(tabManager.getTabs()));
        ReportTabInfo tabInfo = tabManager.getCurrSelectReportTabInfo();
        // With no selected report tab, the focus tab id stays unset.
        if(tabInfo != null){
        	customStatusTabAp.setFocusTabId(tabInfo.getTabKey());
        }
        return customStatusTabAp;
    }
    
    /**
     * Each row map from getReportTMapsFromTab becomes one status tab in row order: "tabkey" gives
     * the id, "template" the name, "reportstatus" the label, and the CUSTOMSTATUS value picks both
     * the colour and the icon.
     */
    private List<CustomStatusTab> initCustomStatusTabs(List<ReportTabInfo> infos) {
		List<CustomStatusTab> customStatusTabs = new ArrayList<>(16);
		ReportWorkBenchUtil.getReportTMapsFromTab(infos, ReportStatusEnum.getAllReportStatusEnum(), ReportWorkBenchUtil.INITCUSTOMSTATUSTABS, true).forEach(k -> {
			CustomStatusTab customStatusTab = new CustomStatusTab();
			String tabId = k.get("tabkey");
			String tabName = k.get("template");
			customStatusTab.setTabId(tabId);
			customStatusTab.setTabName(tabName);
			customStatusTab.setTabStatusName(k.get("reportstatus"));
			customStatusTab.setTabStatusBackColor(ReportStatusEnum.getColorByStatus(k.get(ReportWorkBenchUtil.CUSTOMSTATUS)));
			customStatusTab.setIconClass(ReportStatusEnum.getIconClassByStatus(k.get(ReportWorkBenchUtil.CUSTOMSTATUS)));
			customStatusTabs.add(customStatusTab);
		});
		return customStatusTabs;
	}

    private String getStatusTabControlKey() {
    	return CUSTOMCONTROLAP;
	}

	public IFormView getView() {
		return plugin.getView();
	}

	public void initStatusTabs() {
		Map<String, CustomStatusTabAp> initTabsInfo = fillInitTabsInfo();
    	initTabsInfo.forEach((k, v) -> {
    		// Each entry is checked against its own focus tab before being sent with
    		// INIT_STATUS_TABS, and the whole map goes along with it.
    		checkCustomStatusTabInfo(v, v.getFocusTabId());
    		invokeFrontMethod(FrontMethodEnum.INIT_STATUS_TABS, k , initTabsInfo, v.getFocusTabId());
    	});		
	}

	public void updateStatusTabs(List<ReportTabInfo> tabInfos) {
		// A null or empty list changes nothing. The list is turned into a HashSet, so duplicates
		// equal under equals collapse and order is lost.
		if (CollectionUtils.isNotEmpty(tabInfos)) {
			ReportTabInfo tabInfo = plugin.getReportTabInfoManager().getCurrSelectReportTabInfo();
			// The selection is null when no report tab is currently selected.
			String select = tabInfo != null ? tabInfo.getTabKey() : null;
			updateStatusTabs(getStatusTabControlKey(), new HashSet<>(initCustomStatusTabs(tabInfos)), select);
		}
	}
	
	public void updateReportTabStatus() {
		ReportTabManager manager = plugin.getReportTabInfoManager();
		// Rebuilds from every tab the manager holds, not from a caller-given subset.
		List<CustomStatusTab> customStatusTabs = initCustomStatusTabs(manager.getTabs());
		if (CollectionUtils.isNotEmpty(customStatusTabs))
			updateStatusTabs(getStatusTabControlKey(), new HashSet<>(customStatusTabs),
					manager.getCurrSelectReportTabInfo().getTabKey());
	}

	public void updateCurReportReadStatus(String controlKey , String statusTabId) {
		// Acts only once the control is initialized and the tab has a non-empty name; that single
		// tab is then sent as its own selection.
		if (curCustomInitialized(controlKey)) {
			CustomStatusTab customStatusTab = getCustomStatusTabItemInfo(controlKey , statusTabId);
			if (customStatusTab != null && StringUtils.isNotEmpty(customStatusTab.getTabName()))
				updateStatusTabs(controlKey, customStatusTab, customStatusTab.getTabId());
		}
	}
	
	public void statusTabReLoad(ReportTabManager manager) {
		// Unlike the update paths, a List is passed here, so tab order is kept.
		List<CustomStatusTab> customStatusTabs = initCustomStatusTabs(manager.getTabs());
		if (CollectionUtils.isNotEmpty(customStatusTabs)) {
			statusTabReLoad(getStatusTabControlKey(), customStatusTabs,
					manager.getCurrSelectReportTabInfo().getTabKey());
		}
	}

	public void tabCustomEvent(CustomEventArgs e) {
		statusTabCustomEvent(e);		
	}

	/**
	 * Same page-cache key that getCachedLastActiveTab reads.
	 */
	public void cacheLastActiveTab(String tabKey) {
		plugin.getPageCache().put("LastActiveTab", tabKey);
	}

	public String getCachedLastActiveTab() {
		return plugin.getPageCache().get("LastActiveTab");
	}
	
	public void statusTabSelected(String controlKey , String statusTabId) {	  
		Tab reporttab = this.getView().getControl(REPORT_TAB);
        if (reporttab != null) {
        	// Clicking the cached last active tab "A" again only activates it; clicking "B" first
        	// selects "B" and then activates it.
        	if(!StringUtils.equals(statusTabId, this.getCachedLastActiveTab())) {
        		reporttab.selectTab(statusTabId);
        	}
        	reporttab.activeTab(statusTabId);
        	updateCurReportReadStatus(controlKey,statusTabId);
        }
	}
	
	/**
	 * 删除页签后需要选择后一个页签状态分组
	 */
	public void afterDelStatusTabs(String controlKey) {
		// An empty id sends nothing. Otherwise the STATUS_TAB_SELECTED event is replayed through
		// the plugin, so the next tab is handled as if the user had clicked it.
		String selStatusTabId = getCurSelStatusTabId(controlKey);
        if (StringUtils.isNotEmpty(selStatusTabId)) {
        	plugin.customEvent(new CustomEventArgs(this.getView().getControl(REPORT_TAB), 
        			controlKey,CustomEventEnum.STATUS_TAB_SELECTED.getMethodName(), 
                    selStatusTabId));
        }
	}

	public void updateCurrentReportStatus(ReportTabInfo tabInfo) {
		if(tabInfo == null){
			return;
		}
		// A null tab, or one that yields no status row, sends nothing; only the first row is used.
		List<CustomStatusTab> statusTabList = initCustomStatusTabs(Collections.singletonList(tabInfo));
		if (CollectionUtils.isEmpty(statusTabList)){
			return;
		}
		updateStatusTabs(getStatusTabControlKey(), statusTabList.get(0), tabInfo.getTabKey());
	}
}
