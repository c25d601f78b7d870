/*
 * Covers two workbench dialogs. SearchReportPLugin fills an entry grid from serialized tabkey and
 * template rows, filters it by search text and returns the tab key of a clicked template.
 * UploadAttachmentPLugin takes a report filter (template 501, entity 51) and a serialized cell
 * filter and accepts files in its attachment panel. On save it writes a bcm_chknoteinfo note,
 * bcm_chkattachment rows and bos_attachment records to MemoryStore.
 */
package kd.fi.bcm.formplugin.report.workBench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class WorkBenchDialogsTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    /**
     * Row map the search dialog reads; template may be null.
     */
    private static Map<String, Object> report(String tabkey, String template) {
        Map<String, Object> row = new HashMap<>();
        row.put("tabkey", tabkey);
        row.put("template", template);
        return row;
    }

    /**
     * Of three rows, searching " statement " keeps only the Income statement row, so the padding
     * is trimmed and the null-template row does not match. A link click on the tabkey column
     * returns nothing, while a click on the template column returns that row's tabkey, T2, and
     * closes the dialog.
     */
    @Test
    void theSearchKeepsTheTemplatesHoldingTheTrimmedTextAndReturnsTheClickedTab() {
        FormView view = new FormView("bcm_reportsearch");
        view.addControl(new Search("searchap"));
        EntryGrid grid = new EntryGrid("entryentity");
        view.addControl(grid);
        for (String field : new String[]{"tabkey", "template"}) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(field);
            view.addControl(edit);
            grid.getItems().add(edit);
        }
        ((FormDataModel) view.getModel()).getDataEntity().set("entryentity", new DynamicObjectCollection());
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        rows.add(report("T1", "Balance sheet"));
        rows.add(report("T2", "Income statement"));
        rows.add(report("T3", null));
        view.getFormShowParameter().setCustomParam("data", ObjectSerialUtil.toByteSerialized(rows));
        SearchReportPLugin plugin = new SearchReportPLugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));

        ((Search) view.getControl("searchap")).enter(" statement ");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        grid.hyperLinkClick("tabkey", 0);
        assertEquals(null, view.getReturnData());
        grid.hyperLinkClick("template", 0);
        assertEquals("T2", view.getReturnData());
        assertTrue(view.isClosed());
    }

    /**
     * Each call builds a fresh view and plugin. The reportCellFilter keys are entity names and its
     * values are ids, and only registerListener runs before the panel is used.
     */
    private static FormView uploadView(Map<String, Long> reportFilter) {
        FormView view = new FormView("bcm_uploadattachment");
        view.addControl(new AttachmentPanel("attachmentpanelap"));
        view.addControl(new Control("btn_save"));
        view.getFormShowParameter().setCustomParam("modelid", 1L);
        view.getFormShowParameter().setCustomParam("reportCellFilter", reportFilter);
        view.getFormShowParameter().setCustomParam("cellFilter", ObjectSerialUtil.toByteSerialized(new QFilter("dimensionstr", "=", "Entity:2001")));
        UploadAttachmentPLugin plugin = new UploadAttachmentPLugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        return view;
    }

    private static Map<String, Long> reportFilter() {
        Map<String, Long> filter = new HashMap<>();
        filter.put("bcm_templateentity", 501L);
        filter.put("bcm_entitymembertree", 51L);
        return filter;
    }

    /**
     * A new plugin instance bound to the same view handles the click, so the uploaded files reach
     * it through the view and not through fields of the plugin that accepted them.
     */
    private static void save(FormView view) {
        UploadAttachmentPLugin plugin = new UploadAttachmentPLugin();
        plugin.setView(view);
        plugin.click(new EventObject(view.getControl("btn_save")));
    }

    /**
     * One map per file, holding a tempfile url, the file name and a uid.
     */
    private static Object[] file(String name, String uid) {
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("url", "tempfile/" + uid);
        url.put("name", name);
        url.put("uid", uid);
        return new Object[]{url};
    }

    /**
     * Saving one upload returns TRUE and creates one note for template 501 and entity 51, whose
     * attachment url is /bcm/bcm_chknoteinfo/<note id>/a.pdf. A second dialog for the same filter
     * refuses a.pdf: upload returns false and one message is shown.
     */
    @Test
    void anUploadedFileIsStoredUnderANewReportNoteAndADuplicateNameIsRefused() {
        Map<String, Long> filter = reportFilter();
        FormView view = uploadView(filter);
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        assertTrue(panel.upload(file("a.pdf", "u1")));
        save(view);

        assertEquals(Boolean.TRUE, view.getReturnData());
        List<kd.bos.dataentity.entity.DynamicObject> notes = MemoryStore.rows("bcm_chknoteinfo");
        assertEquals(1, notes.size());
        assertEquals(501L, notes.get(0).getLong("template"));
        assertEquals(51L, notes.get(0).getLong("entity"));
        assertEquals("/bcm/bcm_chknoteinfo/" + notes.get(0).getLong("id") + "/a.pdf", MemoryStore.rows("bcm_chkattachment").get(0).getString("url"));
        assertEquals(1, MemoryStore.rows("bos_attachment").size());

        FormView again = uploadView(filter);
        assertEquals(false, ((AttachmentPanel) again.getControl("attachmentpanelap")).upload(file("a.pdf", "u2")));
        assertEquals(1, again.getShownMessages().size());
    }

    /**
     * Two uploads before a single save are both stored, in upload order.
     */
    @Test
    void filesOfEveryUploadAreStoredOnSave() {
        FormView view = uploadView(reportFilter());
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        assertTrue(panel.upload(file("a.pdf", "u1")));
        assertTrue(panel.upload(file("b.pdf", "u2")));
        save(view);

        List<String> names = new ArrayList<>();
        MemoryStore.rows("bcm_chkattachment").forEach(a -> names.add(a.getString("name")));
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), names);
    }
}
