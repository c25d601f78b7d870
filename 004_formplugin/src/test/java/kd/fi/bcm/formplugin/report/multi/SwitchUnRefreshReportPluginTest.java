/*
 * Drives SwitchUnRefreshReportPlugin on an in-memory bcm_multireport FormView. Each test opens the
 * plugin with a serialized ReportPostmanByTemplateStyleView, adds report tabs, attaches child
 * report views, then fires the tab and message-box events the client would send. Tab keys are
 * template ids as strings, and the two template rows supply the tab names. Child views are
 * registered before any close event is sent, because whether a close asks for confirmation depends
 * on each child's ismodified page-cache value.
 */
package kd.fi.bcm.formplugin.report.multi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByTemplateStyleView;

class SwitchUnRefreshReportPluginTest {

    private FormView view;
    private SwitchUnRefreshReportPlugin plugin;

    @BeforeEach
    void setUp() {
        // Reset clears rows left by earlier tests. The two bcm_templateentity rows give the names
        // shown in tabs and in the confirm text, e.g. "Balance" for id 9.
        StandIn.reset();
        StandIn.row("bcm_templateentity", "id", 9L, "number", "T1", "name", "Balance");
        StandIn.row("bcm_templateentity", "id", 10L, "number", "T2", "name", "Cash");
        view = new FormView("bcm_multireport");
        view.addControl(new Tab("tabap"));
        plugin = new SwitchUnRefreshReportPlugin();
        plugin.setView(view);
    }

    /**
     * The postman (1L, template 9L) goes into the reportpostman custom param as bytes.
     * registerListener runs before afterCreateNewData so that listeners exist when the first tab
     * opens.
     */
    private void open() {
        view.getFormShowParameter().setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(new ReportPostmanByTemplateStyleView(1L, 9L)));
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    /** The report form shown in the tab, with a report plug-in whose report has (un)saved changes. */
    private CslReportProcessPlugin child(FormShowParameter shown, boolean modified) {
        FormView child = new FormView(shown.getFormId());
        CslReportProcessPlugin report = new CslReportProcessPlugin();
        report.setView(child);
        // The report plugin is reached through a FormViewPluginProxy service on the child view,
        // and the page-cache string "true" or "false" marks whether the report has unsaved
        // changes.
        FormViewPluginProxy proxy = new FormViewPluginProxy();
        proxy.registerPlugIn(report);
        child.addService(FormViewPluginProxy.class, proxy);
        child.getPageCache().put("ismodified", String.valueOf(modified));
        // Keying the child by the shown page id links it to the tab opened with that
        // FormShowParameter.
        view.putView(shown.getPageId(), child);
        return report;
    }

    /**
     * Closing tabs 9 and 10 together first keeps both tabs and shows a confirm naming the modified
     * report "Balance". Answering Yes on jumpPage closes both tabs, and with no tab left the whole
     * view closes. The first client command's second element carries tab key 9.
     */
    @Test
    void tabsOpenTheirReportsAndAModifiedReportIsConfirmedBeforeItsTabCloses() {
        open();
        plugin.increaseReportTab(new ReportPostmanByTemplateStyleView(1L, 10L));
        assertEquals(2, view.getShownForms().size());
        FormShowParameter first = view.getShownForms().get(0);
        assertEquals("bcm_cslreportprocess", first.getFormId());
        assertEquals("9", first.getOpenStyle().getTargetKey());
        assertEquals("10", view.getShownForms().get(1).getOpenStyle().getTargetKey());
        // The tab manager records the page id of the form shown for tab 9, which is how that
        // report's view is found again later.
        assertEquals(first.getPageId(), plugin.getReportTabInfoManager().searchTab("9").getListRecordInfo().get("pageId"));
        child(first, true);
        child(view.getShownForms().get(1), false);

        plugin.customEvent(new CustomEventArgs(view, "tabap", "closeTabs", "[{\"id\":\"9\"},{\"id\":\"10\"}]"));
        assertEquals(2, plugin.getReportTabInfoManager().getTabCount());
        assertEquals("confirm", view.getShownMessages().get(0).getKind());
        assertTrue(view.getShownMessages().get(0).getText().startsWith("Balance "));

        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "jumpPage", "Yes"));
        assertEquals(0, plugin.getReportTabInfoManager().getTabCount());
        assertEquals("9", view.getClientCommands().get(0)[1]);
        assertTrue(view.isClosed());
    }

    /**
     * A confirm callback that carries tab key 9 as its fourth argument jumps to that tab and
     * closes nothing. Closing the unmodified tab 9 then needs no confirm, selects the remaining
     * tab 10 and leaves the view open.
     */
    @Test
    void aLinkInTheConfirmJumpsToItsReportAndAnUnchangedTabClosesAtOnce() {
        open();
        plugin.increaseReportTab(new ReportPostmanByTemplateStyleView(1L, 10L));
        child(view.getShownForms().get(0), false);
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "jumpPage", "Yes", "9"));
        assertEquals("9", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertEquals(2, plugin.getReportTabInfoManager().getTabCount());

        plugin.customEvent(new CustomEventArgs(view, "tabap", "closeTab", "9"));
        assertEquals(1, plugin.getReportTabInfoManager().getTabCount());
        assertEquals("10", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertFalse(view.isClosed());
    }

    /**
     * With no reportpostman custom param, afterCreateNewData throws KDBizException.
     */
    @Test
    void openingWithoutAPostmanIsRefused() {
        assertThrows(KDBizException.class, () -> plugin.afterCreateNewData(new EventObject(view)));
    }
}
