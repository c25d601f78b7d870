/*
 * Runs the report workbench page. On creation it builds a ReportTabManager from the "tabs" custom
 * parameter, selects the first tab and stores the manager serialized in the page cache. Every
 * later handler reads a fresh deserialized copy through getReportTabInfoManager, so any change is
 * lost unless it is written back with cacheReportTabInfoManager. After binding, the status tabs
 * are built. Selecting a status tab moves the report selection and refreshes the statuses. A
 * toolbar click runs a check built from the custom parameters and the selected tab.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.statustab.CustomEventEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;

/**
 * 报表工作台：打开的报表页签、按报表状态分组的状态页签（ReportStatusTabsController），
 * 工具栏按钮执行前的校验（CheckBeforeItemClickService）。
 */
public class ReportWorkBenchPlugin extends AbstractBaseFormPlugin {

    private static final String TOOLBAR = "toolbarap";
    /**
     * The page-cache key under which the serialized tab manager is kept between requests.
     */
    private static final String CACHE_TABMANAGER = "reportTabManager";

    /**
     * Gets this plugin, so it can reach the same page and its cache.
     */
    private final ReportStatusTabsController statusTabsController = new ReportStatusTabsController(this);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick is not called for the toolbar items.
        this.addItemClickListeners(TOOLBAR);
    }

    /**
     * 表单参数 tabs 中的报表（tabkey、tabname、reportid、templateid、onlyread、savedim）作为页签打开，第一个为当前页签。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ReportTabManager manager = new ReportTabManager();
        // Any value that is not a List, including a missing parameter, leaves the manager empty;
        // the empty manager is still cached.
        Object tabs = this.getFormCustomParam("tabs");
        if (tabs instanceof List) {
            for (Object one : (List<?>) tabs) {
                // Each element must be a Map, or the cast throws a ClassCastException.
                Map<?, ?> tab = (Map<?, ?>) one;
                // String.valueOf turns a missing tabkey or tabname into the text "null", not a
                // null reference.
                ReportTabInfo tabInfo = new ReportTabInfo(String.valueOf(tab.get("tabkey")), String.valueOf(tab.get("tabname")),
                        tab.get("reportid"), tab.get("templateid"));
                tabInfo.getListRecordInfo().put(ReportTabInfo.ONLYREAD, tab.get(ReportTabInfo.ONLYREAD));
                tabInfo.getListRecordInfo().put(ReportTabInfo.SAVEDIM, tab.get(ReportTabInfo.SAVEDIM));
                // A later entry with the same key replaces the earlier one in the earlier one's
                // position.
                manager.addReportTabInfo(tabInfo);
            }
        }
        if (!manager.getTabs().isEmpty()) {
            // The first tab in opening order becomes current; with no tabs there is no selection.
            manager.setSelectReportTabInfo(manager.getTabs().get(0).getTabKey());
        }
        cacheReportTabInfoManager(manager);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        statusTabsController.initStatusTabs();
    }

    /**
     * 状态页签控件的事件：选中页签时报表页签随之切换，并刷新各页签的报表状态。
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Ignores custom events from every control other than the status tab control.
        if (!ReportStatusTabsController.CUSTOMCONTROLAP.equals(e.getKey())) {
            return;
        }
        boolean selected = CustomEventEnum.STATUS_TAB_SELECTED.getMethodName().equals(e.getEventName());
        ReportTabManager manager = getReportTabInfoManager();
        if (selected) {
            // The event arguments carry the key of the chosen tab; it is written back because the
            // manager is a deserialized copy.
            manager.setSelectReportTabInfo(e.getEventArgs());
            cacheReportTabInfoManager(manager);
        }
        // The controller sees every event of the control, not only selections.
        statusTabsController.tabCustomEvent(e);
        if (selected) {
            statusTabsController.cacheLastActiveTab(e.getEventArgs());
            // Reuses the copy just updated, so the refreshed statuses cover the tabs including the
            // new selection.
            statusTabsController.updateStatusTabs(manager.getTabs());
        }
    }

    /**
     * 按钮执行前校验，不通过时提示原因。
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        WorkBenchButtonEnum buttonEnum = WorkBenchButtonEnum.getEnumByNumber(evt.getItemKey());
        try {
            // Only a KDBizException is caught and shown as a tip; any other exception propagates.
            // The application type falls back to "cm" when "apptype" is absent.
            new CheckBeforeItemClickService(buttonEnum, getWorkBenchContext(),
                    ApplicationTypeEnum.getEnumByNumber(this.getFormCustomParam("apptype", "cm"))).doInternalCheck(false);
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    private WorkBenchContext getWorkBenchContext() {
        // Each id goes through LongUtil.toLong. The selected tab is null when nothing is selected
        // or the selected tab was closed.
        return new WorkBenchContext(getModelId(), LongUtil.toLong(this.getFormCustomParam("scenarioid")),
                LongUtil.toLong(this.getFormCustomParam("yearid")), LongUtil.toLong(this.getFormCustomParam("periodid")),
                LongUtil.toLong(this.getFormCustomParam("orgid")), LongUtil.toLong(this.getFormCustomParam("currencyid")),
                (String) this.getFormCustomParam("process"), getReportTabInfoManager().getCurrSelectReportTabInfo());
    }

    public ReportTabManager getReportTabInfoManager() {
        String serial = this.getPageCache().get(CACHE_TABMANAGER);
        // Without a cached value this returns a new empty manager without caching it; each call
        // returns a separate copy.
        return serial == null ? new ReportTabManager() : (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
    }

    private void cacheReportTabInfoManager(ReportTabManager manager) {
        this.getPageCache().put(CACHE_TABMANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }
}
