/*
 * Checks that NewExtendDataAreaRankSettingPlugin returns a PositionInfo with the defaults declared
 * on the field controls when it is confirmed on a new area whose switches nobody has changed.
 * view() registers the form's buttons, containers, header fields and entry grid, and uses field()
 * to key each field and give three of them default values. The test seeds a model, an Entity
 * dimension and an extended model with one field, and passes the ids and the area through the show
 * parameters. It then runs the plugin's creation steps, clicks confirm and reads the outcome from
 * the view's return data.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.CheckBoxEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

class ExtDataAreaFieldDefaultsTest {

    /** The view as forms/bcm_extdataarearanksetting.json declares it: both check boxes on, the float type "0" (downwards). */
    private static FormView view() {
        FormView view = new FormView("bcm_extdataarearanksetting");
        // Registered by key so view.getControl can return them; the confirm button is fetched this
        // way to build the click event.
        for (Control control : new Control[] {new Control("btn-confirm"), new Toolbar("advcontoolbarap"), new Container("flexpanelap2"),
            new Container("optionalcolspanel"), new EntryGrid("entryentity")}) {
            view.addControl(control);
        }
        // The entry starts as an empty collection, so the grid has no rows before the plugin
        // creates its data.
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        // Only showorgcol, notshowzero and floattype get defaults; field() skips setDefaultValue
        // on null, so top and zeronotshowfields have none.
        field(view, new CheckBoxEdit(), "showorgcol", true);
        field(view, new CheckBoxEdit(), "notshowzero", true);
        field(view, new ComboEdit(), "floattype", "0");
        field(view, new FieldEdit(), "top", null);
        field(view, new BasedataEdit(), "zeronotshowfields", null);
        // Each of the eleven entry column keys is registered on the model under entryentity and
        // added to the grid's items; unfloatmem is the only BasedataEdit.
        for (String key : "fieldname,dim,dimnumber,type,isunfloat,unfloatmem,memrange,memshowtype,sortorder,sortpriority,extfixesvalue".split(",")) {
            ((FormDataModel) view.getModel()).registerEntryField("entryentity", key);
            ((EntryGrid) view.getControl("entryentity")).getItems().add(field(view, "unfloatmem".equals(key) ? new BasedataEdit() : new FieldEdit(), key, null));
        }
        return view;
    }

    /**
     * Sets the key, applies the default only when it is non-null, adds the control to the view and
     * returns it so the caller can also place it in the grid.
     */
    private static FieldEdit field(FormView view, FieldEdit field, String key, Object defaultValue) {
        field.setKey(key);
        if (defaultValue != null) {
            field.setDefaultValue(defaultValue);
        }
        view.addControl(field);
        return field;
    }

    @Test
    void aNewAreaConfirmedWithoutTouchingTheSwitchesIsSavedWithTheirDefaults() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 11L, "model", model, "number", "Entity", "name", "Entity", "membermodel", "bcm_entitymembertree");
        StandIn.row("bcm_extendsmodel", "id", 21L, "model", model, "number", "EM1", "name", "Ext model", "enable", true);
        StandIn.row("bcm_extmodelfield", "id", 51L, "extmodelid", 21L, "sequence", 1, "extfield",
                StandIn.row("bcm_structofextend", "id", 31L, "model", model, "number", "AMT", "name", "Amount", "fieldmapped", "numext1",
                        "datatype", "2"));
        FormView view = view();
        view.getFormShowParameter().setCustomParam("extenddatamodel", 21L);
        view.getFormShowParameter().setCustomParam("area", "B3:D4");
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 1L);
        NewExtendDataAreaRankSettingPlugin plugin = new NewExtendDataAreaRankSettingPlugin();
        plugin.setView(view);
        ((FormDataModel) view.getModel()).addDataModelChangeListener(plugin);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));

        // No setValue happens between creation and this click, so the asserted values are expected
        // to come from the defaults set in view(): showorgcol true and floattype "0".
        plugin.click(new EventObject(view.getControl("btn-confirm")));
        PositionInfo saved = (PositionInfo) view.getReturnData();
        assertEquals(true, saved.getExtendInfo().isShowDataSourceOrg());
        assertEquals(0, saved.getExtendInfo().getDirect());
    }
}
