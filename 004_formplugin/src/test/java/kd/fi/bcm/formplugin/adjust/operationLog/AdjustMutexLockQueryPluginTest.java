/*
 * Tests the form plugin that lists the recompute locks held for adjustments and releases the row
 * the user selects. Each test takes locks through AdjustApplicationLocker, opens the form with a
 * toolbar and an entry grid built from FIELDS, and clicks the release button. It then checks two
 * things: the lock count read back from the lock factory, which does not go through the form, and
 * the rows left in the grid.
 */
package kd.fi.bcm.formplugin.adjust.operationLog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustLockOperFactory;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

class AdjustMutexLockQueryPluginTest {

    /**
     * Column keys of the entry grid; open() adds each one as a FieldEdit control, so the plugin
     * has a cell for every lock property it writes, such as dataobjid and operationkey.
     */
    private static final String[] FIELDS = {"operationkey", "entitykey", "groupid", "dataobjid", "user", "locketime", "client"};

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    /**
     * Takes one recompute lock with the operation key "recompute". The key is only prepared by
     * addPreparedLockKey, and batchRequest submits it, so a call without batchRequest would leave
     * heldLocks() unchanged.
     */
    private static void lock(String group, String dataObj) {
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.RecomputeLocker);
        locker.addPreparedLockKey(group, dataObj, "recompute");
        locker.batchRequest();
    }

    /**
     * Counts the keys held under the recompute type's entity key by asking the locker instance for
     * that lock type directly, so the count reflects the lock store and not the grid.
     */
    private static int heldLocks() {
        AdjustLockOperTypeEnum type = AdjustLockOperTypeEnum.RecomputeLocker;
        return AdjustLockOperFactory.getLockerInstance(AdjustApplicationLocker.getLockType(type)).getAllKeys(type.entityKey()).size();
    }

    /**
     * Builds the form by hand, and the entry collection is set before any column is added.
     * registerListener runs before afterCreateNewData, the form's own lifecycle order; the
     * assertions rely on the second call to load the held locks into the grid.
     */
    private static FormView open(AdjustMutexLockQueryPlugin plugin) {
        FormView view = new FormView("bcm_adjmutexlockquery");
        view.addControl(new Toolbar("toolbarap"));
        EntryGrid grid = new EntryGrid("entryentity");
        view.addControl(grid);
        FormDataModel model = (FormDataModel) view.getModel();
        model.getDataEntity().set("entryentity", new DynamicObjectCollection());
        for (String field : FIELDS) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(field);
            view.addControl(edit);
            grid.getItems().add(edit);
        }
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    @Test
    void listsTheRecomputeLocksAndReleasesTheSelectedOne() {
        lock("M1_ADJ-001", "2001|CT01|A");
        lock("M1_ADJ-002", "2002|CT01|B");
        AdjustMutexLockQueryPlugin plugin = new AdjustMutexLockQueryPlugin();
        FormView view = open(plugin);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // The grid's row order is not fixed, so the expected survivor is whichever key is not at
        // row 0 before the release.
        String kept = "2001|CT01|A".equals(view.getModel().getValue("dataobjid", 0)) ? "2002|CT01|B" : "2001|CT01|A";

        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{0});
        plugin.itemClick(new ItemClickEvent(view, "btn_deletelock", "btn_deletelock"));

        assertEquals(1, heldLocks());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(kept, view.getModel().getValue("dataobjid", 0));
        assertEquals("recompute", view.getModel().getValue("operationkey", 0));
    }

    @Test
    void aReleaseWithNoRowSelectedKeepsEveryLock() {
        lock("M1_ADJ-001", "2001|CT01|A");
        AdjustMutexLockQueryPlugin plugin = new AdjustMutexLockQueryPlugin();
        FormView view = open(plugin);
        // No row is selected, yet the click still ends with the success message; both the lock and
        // the grid row stay.
        plugin.itemClick(new ItemClickEvent(view, "btn_deletelock", "btn_deletelock"));
        assertEquals(1, heldLocks());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("[success: 锁释放成功。]", view.getShownMessages().toString());
    }
}
