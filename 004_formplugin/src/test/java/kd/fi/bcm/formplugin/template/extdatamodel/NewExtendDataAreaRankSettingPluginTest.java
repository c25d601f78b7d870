/*
 * Tests NewExtendDataAreaRankSettingPlugin on a form built by hand. setUp seeds model M1 with
 * Entity and Account dimensions and an extended model EM1 that holds Account as a dimension and
 * AMT as a field. It registers the header fields and entry grid columns, passes ids and the area
 * through the show parameters and runs the plugin's creation steps. It then writes the three
 * switches explicitly, so each test starts from the same values. One test confirms and reads the
 * PositionInfo handed back; the other changes an entry row and reads the serialized top setting
 * from the page cache.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

class NewExtendDataAreaRankSettingPluginTest {

    private FormView view;
    private NewExtendDataAreaRankSettingPlugin plugin;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Entity belongs to the model but not to EM1; the confirm test still expects it first
        // among the columns, ahead of EM1's Account and AMT.
        StandIn.row("bcm_dimension", "id", 11L, "model", model, "number", "Entity", "name", "Entity", "membermodel", "bcm_entitymembertree");
        DynamicObject account = StandIn.row("bcm_dimension", "id", 12L, "model", model, "number", "Account", "name", "Account",
                "membermodel", "bcm_accountmembertree");
        DynamicObject amt = StandIn.row("bcm_structofextend", "id", 31L, "model", model, "number", "AMT", "name", "Amount",
                "fieldmapped", "numext1", "datatype", "2");
        StandIn.row("bcm_extendsmodel", "id", 21L, "model", model, "number", "EM1", "name", "Ext model", "enable", true);
        StandIn.row("bcm_extmodeldim", "id", 41L, "extmodelid", 21L, "dimension", account, "sequence", 1, "isnecessary", false, "uniquecheck", false);
        StandIn.row("bcm_extmodelfield", "id", 51L, "extmodelid", 21L, "extfield", amt, "sequence", 1, "isnecessary", false, "uniquecheck", false);

        view = new FormView("bcm_extdataarearanksetting");
        FormDataModel formModel = (FormDataModel) view.getModel();
        view.addControl(new Control("btn-confirm"));
        view.addControl(new Toolbar("advcontoolbarap"));
        view.addControl(new Container("flexpanelap2"));
        view.addControl(new Container("optionalcolspanel"));
        // These fields are FieldEdits without default values; their values come from the setValue
        // calls at the end of setUp.
        for (String field : Arrays.asList("showorgcol", "notshowzero", "floattype", "top")) {
            view.addControl(keyed(new FieldEdit(), field));
        }
        view.addControl(keyed(new BasedataEdit(), "zeronotshowfields"));
        EntryGrid grid = new EntryGrid("entryentity");
        view.addControl(grid);
        // Each entry column goes into the view, into the grid's items in this order and onto the
        // model under entryentity; unfloatmem alone is a BasedataEdit.
        for (String field : Arrays.asList("fieldname", "dim", "dimnumber", "type", "isunfloat", "unfloatmem", "memrange", "memshowtype",
                "sortorder", "sortpriority", "extfixesvalue")) {
            Control control = keyed("unfloatmem".equals(field) ? new BasedataEdit() : new FieldEdit(), field);
            view.addControl(control);
            grid.getItems().add(control);
            formModel.registerEntryField("entryentity", field);
        }
        formModel.getDataEntity().set("entryentity", new DynamicObjectCollection());
        view.getFormShowParameter().setCustomParam("extenddatamodel", 21L);
        view.getFormShowParameter().setCustomParam("area", "B3:D4");
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 1L);
        plugin = new NewExtendDataAreaRankSettingPlugin();
        plugin.setView(view);
        formModel.addDataModelChangeListener(plugin);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        // Written after afterCreateNewData with the plugin already listening, so each write
        // reaches it as a model change.
        view.getModel().setValue("showorgcol", true);
        view.getModel().setValue("notshowzero", true);
        view.getModel().setValue("floattype", "0");
    }

    private static Control keyed(Control control, String key) {
        control.setKey(key);
        return control;
    }

    @Test
    void theSettingsAreReturnedToTheParent() {
        plugin.click(new EventObject(view.getControl("btn-confirm")));
        PositionInfo returned = (PositionInfo) view.getReturnData();
        ExtendInfo extendInfo = returned.getExtendInfo();
        assertEquals("EM1", extendInfo.getExtModelNumber());
        assertEquals(Arrays.asList("Entity", "Account", "AMT"), extendInfo.getCols(true));
        // The area was passed in as B3:D4, and the returned range is expected to be B4:D13.
        assertEquals("B4:D13", returned.getAreaRange());
        assertEquals(true, extendInfo.isShowDataSourceOrg());
    }

    @Test
    @SuppressWarnings("unchecked")
    void fixingAMemberDropsTheTopNameOfThatRowsDimension() {
        // the row's own dimension (Account), not Entity, leaves the top setting
        Map<String, String> names = new LinkedHashMap<>();
        names.put("Entity", "All orgs");
        names.put("Account", "Other accounts");
        // A byte-serialized Tuple of field AMT, the count 5 and a map from dimension number to top
        // name; the LinkedHashMap puts Entity before Account.
        view.getPageCache().put("exttopsetting", ObjectSerialUtil.toByteSerialized(Tuple.create("AMT", 5, names)));
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        // Row 1 is selected first and then has isunfloat set, a change that reaches the plugin
        // through the listener added in setUp.
        view.getModel().setValue("isunfloat", true, 1);
        Tuple<String, Integer, Map<String, String>> top = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil
                .deSerializedBytes(view.getPageCache().get("exttopsetting"));
        // Only Entity is expected to be left in the name map.
        assertEquals(Arrays.asList("Entity"), Arrays.asList(top.p3.keySet().toArray()));
    }
}
