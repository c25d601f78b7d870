/*
 * Drives ReportMultiSelectPLugin, a dialog that shows orgs and their reports as tree rows and
 * returns the tab keys of the checked reports. open builds the tree grid, passes the rows
 * serialized together with modelid and an actionId, and runs the plugin's startup events. check
 * adds a row to the grid selection and fires a row click. save clicks btn_save through a new
 * plugin bound to the same view.
 */
package kd.fi.bcm.formplugin.report.workBench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class ReportMultiSelectPLuginTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    /**
     * pid 0 marks the root, and only leaf report rows carry a tabkey.
     */
    private static Map<String, Object> row(long id, long pid, String tabkey) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("pid", pid);
        row.put("tabkey", tabkey);
        return row;
    }

    /** The dialog opened for the action: all, org 2001 (T1, T2), org 2002 (T3). */
    private static FormView open(String actionId) {
        FormView view = new FormView("bcm_reportmultiselect");
        TreeEntryGrid grid = new TreeEntryGrid("treeentryentity");
        view.addControl(grid);
        view.addControl(new Control("btn_save"));
        for (String field : new String[]{"id", "pid", "tabkey"}) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(field);
            grid.getItems().add(edit);
        }
        ((FormDataModel) view.getModel()).getDataEntity().set("treeentryentity", new DynamicObjectCollection());
        // Ids 1 to 6 form the tree root → org 2 (T1, T2) and root → org 5 (T3). Grid indexes start
        // at 0, so index 1 is org row id 2 and index 5 is report T3.
        ArrayList<Map<String, Object>> rows = new ArrayList<>(Arrays.asList(row(1, 0, null), row(2, 1, null),
                row(3, 2, "T1"), row(4, 2, "T2"), row(5, 1, null), row(6, 5, "T3")));
        view.getFormShowParameter().setCustomParam("data", ObjectSerialUtil.toByteSerialized(rows));
        view.getFormShowParameter().setCustomParam("modelid", 1L);
        view.getFormShowParameter().setCustomParam("actionId", actionId);
        // The actionId changes what save requires, as the two tests show.
        ReportMultiSelectPLugin plugin = new ReportMultiSelectPLugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    private static void save(FormView view) {
        ReportMultiSelectPLugin plugin = new ReportMultiSelectPLugin();
        plugin.setView(view);
        plugin.click(new EventObject(view.getControl("btn_save")));
    }

    /**
     * Appends the row to the current selection rather than replacing it, then fires the click so
     * the plugin reacts as it would to a user check.
     */
    private static void check(FormView view, int row) {
        TreeEntryGrid grid = view.getControl("treeentryentity");
        int[] rows = Arrays.copyOf(grid.getSelectRows(), grid.getSelectRows().length + 1);
        rows[rows.length - 1] = row;
        grid.selectRows(rows);
        grid.fireRowClick(new RowClickEvent(grid, row));
    }

    /**
     * With action btn_bat_mergesum, checking org row index 1 picks both its reports, T1 and T2.
     * Save returns them as selectTabs together with the checkmerge value, then closes the dialog.
     */
    @Test
    void checkingAnOrgPicksItsReportsAndSaveReturnsThemWithTheMergeFlag() {
        FormView view = open("btn_bat_mergesum");
        assertEquals(6, view.getModel().getEntryRowCount("treeentryentity"));
        check(view, 1);
        view.getModel().setValue("checkmerge", Boolean.TRUE);
        save(view);

        Map<String, Object> returned = (Map<String, Object>) view.getReturnData();
        assertEquals(Arrays.asList("T1", "T2"), returned.get("selectTabs"));
        assertEquals(Boolean.TRUE, returned.get("checkmerge"));
        assertTrue(view.isClosed());
    }

    /**
     * With action btn_batch_saveversion, saving with nothing checked shows one message. Saving
     * with T3 checked but no versionnumber shows a second and keeps the dialog open. Once V1 is
     * set, save returns T3.
     */
    @Test
    void saveRefusesAnEmptyPickAndAVersionWithoutNumber() {
        FormView view = open("btn_batch_saveversion");
        save(view);
        assertEquals(1, view.getShownMessages().size());
        check(view, 5);
        save(view);
        assertEquals(2, view.getShownMessages().size());
        assertFalse(view.isClosed());

        view.getModel().setValue("versionnumber", "V1");
        save(view);
        assertEquals(Arrays.asList("T3"), ((Map<String, Object>) view.getReturnData()).get("selectTabs"));
    }
}
