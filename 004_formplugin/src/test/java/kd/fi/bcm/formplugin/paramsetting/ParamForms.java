/*
 * Shared setup for the parameter form tests. model() resets the seeded rows and seeds model M1
 * with two scenarios and two periods. serialized() builds a ParamSettingModel for that model and
 * turns it into the text the form expects. open() builds an edit-mode paramset view that carries
 * that text and an optional entry grid, wires the plugin, and runs registerListener and then
 * afterCreateNewData. click and item fire control and toolbar clicks.
 */
package kd.fi.bcm.formplugin.paramsetting;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The model M1 (scenarios S1, S2; periods M01, M02) and a parameter form opened by the parameter
 * list with the serialized parameter, the way the host opens it.
 */
final class ParamForms {

    /**
     * The id of model M1, used as the model of every serialized setting.
     */
    static final long MODEL = 1L;

    private ParamForms() {
    }

    static void model() {
        // Resetting first means each test sees only these five rows plus what it seeds itself.
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", MODEL, "number", "M1");
        StandIn.row("bcm_scenemembertree", "id", 61L, "model", model, "number", "S1", "name", "S1");
        StandIn.row("bcm_scenemembertree", "id", 62L, "model", model, "number", "S2", "name", "S2");
        StandIn.row("bcm_periodmembertree", "id", 51L, "model", model, "number", "M01", "name", "M01");
        StandIn.row("bcm_periodmembertree", "id", 52L, "model", model, "number", "M02", "name", "M02");
    }

    /**
     * The params text is stored exactly as given, and the display name is a LocaleString of the
     * number.
     */
    static String serialized(String number, PsDataTypeEnum type, String params) {
        ParamSettingModel setting = new ParamSettingModel();
        setting.setNumber(number);
        setting.setName(new LocaleString(number));
        setting.setModelId(MODEL);
        setting.setType(type);
        setting.setParams(params);
        return ObjectSerialUtil.toByteSerialized(setting);
    }

    /** The form with the entry (its fields; "scene"/"applyscenario"/"*period" are base data) opened with the parameter. */
    static FormView open(AbstractFormPlugin plugin, String serializedSetting, String entry, String... entryFields) {
        FormView view = new FormView("paramset");
        view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        view.getFormShowParameter().setCustomParam("epbs_paramsetting_model", serializedSetting);
        view.addControl(new Toolbar("advcontoolbarap"));
        FormDataModel model = (FormDataModel) view.getModel();
        view.getModel().getDataEntity().set("config", null);
        // A null entry builds the form without a grid, and any entryFields are then ignored.
        if (entry != null) {
            EntryGrid grid = new EntryGrid(entry);
            view.addControl(grid);
            model.getDataEntity().set(entry, new DynamicObjectCollection());
            for (String field : entryFields) {
                // The kind of field follows the key's ending: "scene" or "scenario" uses the
                // scenario tree and "period" uses the period tree, so applyscenario becomes base
                // data of bcm_scenemembertree; other keys become plain FieldEdits.
                boolean basedata = field.endsWith("scene") || field.endsWith("scenario") || field.endsWith("period");
                FieldEdit edit = basedata ? new BasedataEdit() : new FieldEdit();
                edit.setKey(field);
                view.addControl(edit);
                // Adding each edit to the grid's items makes it a column of the entry grid.
                grid.getItems().add(edit);
                if (basedata) {
                    model.registerBasedataField(field, field.endsWith("period") ? "bcm_periodmembertree" : "bcm_scenemembertree");
                }
            }
        }
        plugin.setView(view);
        // The plugin listens to the model before the lifecycle calls, so later setValue calls in
        // tests reach its change handling.
        model.addDataModelChangeListener(plugin);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    static void click(AbstractFormPlugin plugin, String key) {
        // The click's source is a new Control with the key, not a control looked up from the view.
        plugin.click(new EventObject(new Control(key)));
    }

    static void item(AbstractFormPlugin plugin, FormView view, String key) {
        plugin.itemClick(new ItemClickEvent(view, key, key));
    }
}
