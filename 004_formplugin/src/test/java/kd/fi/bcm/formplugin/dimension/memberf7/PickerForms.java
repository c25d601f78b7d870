/*
 * Shared setup for the picker tests. accountDimension rebuilds model M1 with an Account dimension
 * of four members, and open wires a picker plug-in to a new FormView. The view gets a lefttree
 * TreeView and an entryentity grid with scope and storagetype combo fields. It also gets the F7
 * parameter as JSON plus its class name. The plug-in is then given the view, registers its
 * listeners and builds its data, in that order. click and tree let tests send button clicks and
 * reach the tree.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

/**
 * The model M1 with the Account dimension (Account > A1 > A11, Account > A2) and the pickers'
 * views, opened with an F7 parameter the way the parent form opens them.
 */
final class PickerForms {

    /**
     * Model id used by every picker test; accountDimension stores the model under it.
     */
    static final long MODEL = 1L;

    private PickerForms() {
    }

    static void accountDimension() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", MODEL, "number", "M1", "shownumber", "M1");
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 11L, "model", model, "number", "Account", "name", "Account",
                "membermodel", "bcm_accountmembertree");
        // Parent ids link the tree: 0 marks the root Account, A1 and A2 hang under 100, and A11
        // under 101; only A2 has storage type 2.
        member(model, dim, 100L, 0L, "Account", "Account", "1");
        member(model, dim, 101L, 100L, "A1", "Account!A1", "1");
        member(model, dim, 102L, 100L, "A2", "Account!A2", "2");
        member(model, dim, 103L, 101L, "A11", "Account!A1!A11", "1");
    }

    private static void member(DynamicObject model, DynamicObject dim, long id, long parent, String number, String longNumber, String storage) {
        // dseq is the id, so display order follows the ids; each name is the number plus " name",
        // which the tests read back.
        StandIn.row("bcm_accountmembertree", "id", id, "model", model, "dimension", dim, "parent", parent, "number", number,
                "name", number + " name", "longnumber", longNumber, "storagetype", storage, "dseq", (int) id);
    }

    /** The picker's view: the left tree, the entry with its fields, the plug-in opened with the parameter. */
    static FormView open(AbstractFormPlugin plugin, BcmMemberF7Parameter f7Param) {
        FormView view = new FormView("picker");
        TreeView tree = new TreeView("lefttree");
        view.addControl(tree);
        EntryGrid grid = new EntryGrid("entryentity");
        view.addControl(grid);
        // Each field is added both as a control of the view and as an item of the grid.
        for (String key : new String[]{"scope", "storagetype"}) {
            ComboEdit combo = new ComboEdit();
            combo.setKey(key);
            view.addControl(combo);
            grid.getItems().add(combo);
        }
        // The entry starts empty, so any row a test sees was added by the plug-in.
        view.getModel().getDataEntity().set("showtype", null);
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        // The parameter is passed as JSON together with its class name.
        view.getFormShowParameter().setCustomParam("f7Parameter", JSON.toJSONString(f7Param));
        view.getFormShowParameter().setCustomParam("f7ParameterClass", f7Param.getClass().getName());
        // setView comes first because the listener and data calls act on the plug-in's view.
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    static void click(AbstractFormPlugin plugin, String key) {
        // The click's source is a bare Control carrying only the key, such as btnok.
        plugin.click(new EventObject(new Control(key)));
    }

    static TreeView tree(FormView view) {
        return view.getControl("lefttree");
    }
}
