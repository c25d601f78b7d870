/*
 * Covers ReportWorkBenchPlugin and CheckBeforeItemClickService. Setup registers model M1, an
 * entity tree Entity → Group → A whose longnumbers follow that path, and reports 701 and 702 with
 * status codes B and D. The first test opens the workbench for org 12 with three tabs and reads
 * back the status tabs pushed to the custom control. The second test calls each check of
 * CheckBeforeItemClickService directly for org 12.
 */
package kd.fi.bcm.formplugin.report.workBench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.statustab.CustomStatusTab;
import kd.fi.bcm.common.statustab.InvokeParam;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

class ReportWorkBenchPluginTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 1L);
        DynamicObject root = StandIn.row("bcm_entitymembertree", "id", 10L, "number", "Entity", "longnumber", "Entity", "model", model);
        DynamicObject group = StandIn.row("bcm_entitymembertree", "id", 11L, "number", "Group", "longnumber", "Entity!Group", "parent", root, "model", model);
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "A", "longnumber", "Entity!Group!A", "parent", group, "model", model);
        StandIn.row("bcm_reportentity", "id", 701L, "reportstatus", "B");
        StandIn.row("bcm_reportentity", "id", 702L, "reportstatus", "D");
    }

    /**
     * A tab map as the workbench receives it in the tabs custom param; reportid may be null.
     */
    private static Map<String, Object> tab(String key, Object reportId) {
        Map<String, Object> tab = new HashMap<>();
        tab.put("tabkey", key);
        tab.put("tabname", "Report " + key);
        tab.put("reportid", reportId);
        return tab;
    }

    /** The status tabs the front end was sent last (init or update). */
    @SuppressWarnings("unchecked")
    private static List<String> lastStatuses(FormView view) {
        // Takes the last InvokeParam sent. Its first data element is either a map from control key
        // to CustomStatusTabAp or the tab collection itself, and both shapes are read here.
        List<Object> sent = ((CustomControl) view.getControl("customcontrolap")).getDataList();
        Object[] data = (Object[]) ((InvokeParam) sent.get(sent.size() - 1)).getDataObject();
        Object tabs = data[0] instanceof Map ? ((Map<String, kd.fi.bcm.common.statustab.CustomStatusTabAp>) data[0]).get("customcontrolap").getCustomStatusTabs() : data[0];
        List<String> statuses = new ArrayList<>();
        for (CustomStatusTab tab : (Iterable<CustomStatusTab>) tabs) {
            statuses.add(tab.getTabId() + "=" + tab.getTabStatusName());
        }
        // Sorting removes any dependence on the order in which tabs were sent.
        statuses.sort(null);
        return statuses;
    }

    /**
     * Tabs t1 and t2 show the status names for codes B and D, and t3, which has no report id,
     * shows a status of its own. After report 701's row is re-registered with code C, selecting t2
     * both switches tabap and resends the statuses, so t1's new status appears.
     */
    @Test
    void theWorkbenchShowsReportStatusTabsFollowsTheSelectionAndRefusesWhatItsChecksForbid() {
        FormView view = new FormView("bcm_reportworkbench");
        view.addControl(new Toolbar("toolbarap"));
        view.addControl(new Tab("tabap"));
        view.addControl(new CustomControl("customcontrolap"));
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 1L);
        view.getFormShowParameter().setCustomParam("orgid", 12L);
        view.getFormShowParameter().setCustomParam("tabs", Arrays.asList(tab("t1", 701L), tab("t2", 702L), tab("t3", null)));
        ReportWorkBenchPlugin plugin = new ReportWorkBenchPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        assertEquals(Arrays.asList("t1=编制中", "t2=已上报", "t3=未编制"), lastStatuses(view));

        StandIn.row("bcm_reportentity", "id", 701L, "reportstatus", "C");
        plugin.customEvent(new CustomEventArgs(null, "customcontrolap", "statusTabSelected", "t2"));
        assertEquals("t2", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertEquals(Arrays.asList("t1=编制完成", "t2=已上报", "t3=未编制"), lastStatuses(view));

        // Export adds no message. Merge-sum is refused because org A is a leaf, and save is
        // refused for the selected report, each adding one tip in that order.
        plugin.itemClick(new ItemClickEvent(view, "export", "export"));
        plugin.itemClick(new ItemClickEvent(view, "btn_mergesum", "btn_mergesum"));
        plugin.itemClick(new ItemClickEvent(view, "btn_save", "btn_save"));
        assertEquals(Arrays.asList("tip: 当前组织为明细节点，无法执行按表合并汇总。", "tip: 报表已经编制完成或上报，无法执行保存。"),
                view.getShownMessages().stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * The context carries 1L, org 12 (the leaf A) and the given tab, with its other ids set to 0.
     */
    private static CheckBeforeItemClickService check(WorkBenchButtonEnum button, ApplicationTypeEnum app, ReportTabInfo tab) {
        return new CheckBeforeItemClickService(button, new WorkBenchContext(1L, 0L, 0L, 0L, 12L, 0L, null, tab), app);
    }

    /**
     * Stage commit is refused under RPT but allowed under CM. Convert passes until a bcm_blacklist
     * row for app CM and feature CMTra exists. RPA data import passes on leaf org 12, while
     * merge-sum does not. A tab marked ONLYREAD refuses save, and the tab for report 702 refuses
     * delete until SAVEDIM is set on it.
     */
    @Test
    void theChecksRefuseStageButtonsInReportsBlackListedFeaturesMergesOnLeavesAndReadOnlyOrDimensionlessReports() {
        assertThrows(KDBizException.class, () -> check(WorkBenchButtonEnum.BTN_STAGECOMMIT, ApplicationTypeEnum.RPT, null).doCheckAppType());
        check(WorkBenchButtonEnum.BTN_STAGECOMMIT, ApplicationTypeEnum.CM, null).doCheckAppType();

        check(WorkBenchButtonEnum.BTN_CONVERT, ApplicationTypeEnum.CM, null).doCheckBlackWhiteList();
        StandIn.row("bcm_blacklist", "app", "CM", "feature", "CMTra");
        assertThrows(KDBizException.class, () -> check(WorkBenchButtonEnum.BTN_CONVERT, ApplicationTypeEnum.CM, null).doCheckBlackWhiteList());

        check(WorkBenchButtonEnum.BTN_RPADATAIMPORT, ApplicationTypeEnum.CM, null).doCheckOrgMergeNode();
        assertThrows(KDBizException.class, () -> check(WorkBenchButtonEnum.BTN_MERGESUM, ApplicationTypeEnum.CM, null).doCheckOrgMergeNode());

        ReportTabInfo readOnly = new ReportTabInfo("t1", "Report", 701L, 501L);
        readOnly.getListRecordInfo().put(ReportTabInfo.ONLYREAD, true);
        assertThrows(KDBizException.class, () -> check(WorkBenchButtonEnum.BTN_SAVE, ApplicationTypeEnum.CM, readOnly).doCheckTemplate());

        ReportTabInfo committed = new ReportTabInfo("t2", "Report", 702L, 502L);
        assertThrows(KDBizException.class, () -> check(WorkBenchButtonEnum.BTN_DELETE, ApplicationTypeEnum.CM, committed).doCheckReportStatusController());
        committed.getListRecordInfo().put(ReportTabInfo.SAVEDIM, true);
        check(WorkBenchButtonEnum.BTN_DELETE, ApplicationTypeEnum.CM, committed).doCheckReportStatusController();
    }
}
