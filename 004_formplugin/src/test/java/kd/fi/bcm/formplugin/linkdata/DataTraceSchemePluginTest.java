/*
 * Drives the scheme editor for data tracing. It opens with a model id and, for an existing scheme,
 * that scheme's id, lists each process member in a tree grid, lets an expand path be picked per
 * row through the picker form, and on OK checks the number and saves the scheme. setUp seeds a
 * Process tree of root, CCTotal, Rpt and EJE plus a preset scheme 500 numbered preScheme. It also
 * prepares the header fields, a locale name field and an empty tree grid. The grid stays locked
 * until the progress bar first ticks.
 */
package kd.fi.bcm.formplugin.linkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.StandIn;

class DataTraceSchemePluginTest {

    private FormView view;
    private DataTraceSchemePlugin plugin;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Process", "shortnumber", "BP", "membermodel", "bcm_processmembertree", "model", model);
        DynamicObject root = member(10L, "Process", null, "Process", 0);
        DynamicObject total = member(11L, "CCTotal", root, "Process!CCTotal", 1);
        member(12L, "Rpt", total, "Process!CCTotal!Rpt", 2);
        member(13L, "EJE", total, "Process!CCTotal!EJE", 3);
        // The preset, id 500 and number preScheme, is what the second test opens read-only and
        // whose number it then reuses.
        StandIn.row("bcm_datatracescheme", "id", 500L, "model", 1L, "number", "preScheme", "name", "Preset", "entryentity", new DynamicObjectCollection());
        view = new FormView("bcm_datatracescheme");
        for (String key : new String[] {"btnok", "expandpath"}) {
            view.addControl(new Control(key));
        }
        view.addControl(new ProgressBar("progressbarap"));
        view.addControl(new TreeEntryGrid("treeentryentity"));
        // number, name and description start null; the tests fill number and name before saving.
        FormDataModel data = (FormDataModel) view.getModel();
        for (String key : new String[] {"number", "name", "description"}) {
            data.getDataEntity().set(key, null);
        }
        data.registerLocaleField("name");
        data.getDataEntity().set("treeentryentity", new DynamicObjectCollection());
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 1L);
        plugin = new DataTraceSchemePlugin();
        plugin.setView(view);
    }

    /**
     * Seeds a process member named after its number plus " name"; only members with dseq above 1
     * are leaves.
     */
    private DynamicObject member(long id, String number, DynamicObject parent, String longNumber, int dseq) {
        return StandIn.row("bcm_processmembertree", "id", id, "number", number, "name", number + " name", "parent", parent,
                "longnumber", longNumber, "isleaf", dseq > 1, "storagetype", "1", "dseq", dseq, "model", MemoryStore.get("bcm_model", 1L));
    }

    private void open() {
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    private void click(String key) {
        plugin.click(new EventObject(view.getControl(key)));
    }

    @Test
    void aNewSchemeIsSavedWithTheExpandPathPickedForAProcess() {
        open();
        // Row 2 holds Rpt, shown as number-name.
        assertEquals("Rpt-Rpt name", view.getModel().getValue("process", 2));
        ((TreeEntryGrid) view.getControl("treeentryentity")).selectRows(2);
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("treeentryentity", 2);
        // Both the grid selection and the model's current row point at row 2, so expandpath opens
        // the picker with Rpt as expandProcess.
        click("expandpath");
        assertEquals("Rpt", view.getShownForms().get(0).getCustomParam("expandProcess"));
        // The picker's closing value IRpt is stored as the expand path of row 2.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "bcm_expandpathtree", "IRpt"));
        view.getModel().setValue("number", "S2");
        view.getModel().setValue("name", "Second");
        click("btnok");
        // OK returns "1" and saves a new scheme under number S2.
        assertEquals("1", view.getReturnData());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_datatracescheme", "id", new QFilter[] {new QFilter("number", "=", "S2")});
        Map<Long, String> paths = new HashMap<>();
        MemoryStore.get("bcm_datatracescheme", saved.getLong("id")).getDynamicObjectCollection("entryentity")
                .forEach(e -> paths.put(e.getLong("process"), e.getString("expandpath")));
        assertEquals("IRpt", paths.get(12L));
        // The saved scheme has one entry per process member, four in all, keyed by process id; row
        // 2 is process 12, Rpt.
        assertEquals(4, paths.size());
    }

    @Test
    void aBadOrTakenNumberIsRefusedAndThePresetOpensReadOnly() {
        // Passing the preset's id opens it, and its OK button is disabled.
        view.getFormShowParameter().setCustomParam("bcm_datatracescheme", 500L);
        open();
        assertFalse(view.getEnabled().get("btnok"));
        // A number starting with an underscore is refused.
        view.getModel().setValue("number", "_S3");
        assertThrows(KDBizException.class, () -> click("btnok"));
        view.getModel().setValue("number", "preScheme");
        // With the scheme id cleared, reusing the preset's number preScheme is refused as well.
        view.getFormShowParameter().setCustomParam("bcm_datatracescheme", null);
        assertThrows(KDBizException.class, () -> click("btnok"));
        // Neither refusal closes the view.
        assertFalse(view.isClosed());
    }

    @Test
    void theGridIsUnlockedOnTheFirstTickOfTheProgressBar() {
        open();
        // Right after opening, the grid is disabled.
        assertFalse(view.getEnabled().get("treeentryentity"));
        ((ProgressBar) view.getControl("progressbarap")).tick();
        // One tick of the bar enables the grid and stops the bar.
        assertTrue(view.getEnabled().get("treeentryentity"));
        assertFalse(((ProgressBar) view.getControl("progressbarap")).isRunning());
    }
}
