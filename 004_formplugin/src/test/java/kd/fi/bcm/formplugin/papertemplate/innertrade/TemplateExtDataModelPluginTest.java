/*
 * Tests the dialog that picks an extended data model for a template area. setUp seeds EM1, which
 * has one field, and EM2, whose two field rows both refer to AMT. It also adds the save button and
 * three base data fields of bcm_extmodel, and passes model 1, usage 1 and new area start B3.
 * open() sets the old area start and the chosen model, then runs registerListener and
 * afterCreateNewData. A save click then either returns the choice and closes, asks Yes/No first,
 * or throws.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class TemplateExtDataModelPluginTest {

    private FormView view;
    private TemplateExtDataModelPlugin plugin;
    private DynamicObject good;
    private DynamicObject twice;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // good has a single field; twice lists AMT at sequences 1 and 2, which makes a duplicate.
        good = StandIn.row("bcm_extmodel", "id", 71L, "number", "EM1", "name", "Trade");
        twice = StandIn.row("bcm_extmodel", "id", 72L, "number", "EM2", "name", "Twice");
        DynamicObject bizType = StandIn.row("bcm_structofextend", "id", 81L, "model", 1L, "number", "INTR_001", "name", "Biz type", "datatype", "1");
        DynamicObject amount = StandIn.row("bcm_structofextend", "id", 82L, "model", 1L, "number", "AMT", "name", "Amount", "datatype", "2");
        StandIn.row("bcm_extmodelfield", "id", 91L, "extmodelid", 71L, "extfield", bizType, "sequence", 1);
        StandIn.row("bcm_extmodelfield", "id", 92L, "extmodelid", 72L, "extfield", amount, "sequence", 1);
        StandIn.row("bcm_extmodelfield", "id", 93L, "extmodelid", 72L, "extfield", amount, "sequence", 2);
        view = new FormView("bcm_templateextdatamodel");
        view.addControl(new Control("btn_save"));
        // Each key is registered as base data of bcm_extmodel, so a value such as 72L set on it
        // resolves to the seeded row.
        for (String key : new String[] {"mergenode", "seller", "purchaser"}) {
            BasedataEdit edit = new BasedataEdit();
            edit.setKey(key);
            view.addControl(edit);
            ((FormDataModel) view.getModel()).registerBasedataField(key, "bcm_extmodel");
        }
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 1L);
        view.getFormShowParameter().setCustomParam("usage", "1");
        view.getFormShowParameter().setCustomParam("newAreaPointStart", "B3");
        plugin = new TemplateExtDataModelPlugin();
        plugin.setView(view);
    }

    private void open(String oldAreaPointStart, Object mergeNode) {
        view.getFormShowParameter().setCustomParam("oldAreaPointStart", oldAreaPointStart);
        view.getFormShowParameter().setCustomParam("mergenode", mergeNode);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    @Test
    void savingReturnsTheChosenModelAndCloses() {
        // An empty old area start means nothing moved, so saving returns at once without asking.
        open("", 71L);
        plugin.click(new EventObject(view.getControl("btn_save")));
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        // The returned map carries the chosen model id 71 and the new area start B3 taken from the
        // custom parameters.
        assertEquals(71L, returned.get("mergenode"));
        assertEquals("B3", returned.get("newAreaPointStart"));
        assertTrue(view.isClosed());
    }

    @Test
    void aMovedAreaAsksYesNoAndOnlyYesSaves() {
        // The old start A2 differs from the new start B3, so saving first asks Yes/No under the
        // key reset_filed_area.
        open("A2", 71L);
        plugin.click(new EventObject(view.getControl("btn_save")));
        assertEquals(Collections.singletonList(MessageBoxOptions.YesNo), view.getConfirmOptions());
        // The answer No leaves the dialog open, and only Yes closes it.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "reset_filed_area", "No"));
        assertFalse(view.isClosed());
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "reset_filed_area", "Yes"));
        assertTrue(view.isClosed());
    }

    @Test
    void anEmptyOrDuplicatedModelIsRefused() {
        // Saving with no model throws. Model 72 then throws with a message that names the
        // duplicated field AMT, and the view stays open.
        open("", null);
        assertThrows(KDBizException.class, () -> plugin.click(new EventObject(view.getControl("btn_save"))));
        view.getModel().setValue("mergenode", 72L);
        KDBizException e = assertThrows(KDBizException.class, () -> plugin.click(new EventObject(view.getControl("btn_save"))));
        assertTrue(e.getMessage().contains("AMT"), e.getMessage());
        assertFalse(view.isClosed());
    }
}
