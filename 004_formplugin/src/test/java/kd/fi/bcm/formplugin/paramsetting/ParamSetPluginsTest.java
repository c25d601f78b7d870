/*
 * Drives parameter-setting form plugins against an in-memory model. Each test opens a FormView
 * through ParamForms with a serialized parameter (number, data type, stored JSON) and the field
 * keys of the form. It then edits the model, runs toolbar items and clicks btnok. Afterwards it
 * checks the shown messages, the setting read back through ParamSettingServiceHelper, the rows in
 * MemoryStore, and whether the view closed. StandIn.row adds any extra base rows a test needs.
 */
package kd.fi.bcm.formplugin.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.fi.bcm.common.StandIn;

class ParamSetPluginsTest {

    /**
     * Runs before every test. The tests rely on what it sets up, such as the first bcm_model row
     * and scene members 61 (number S1) and 62 (number S2).
     */
    @BeforeEach
    void model() {
        ParamForms.model();
    }

    /**
     * Joins every shown message into one string. The assertions search it and pass it as the
     * failure text.
     */
    private static String messages(FormView view) {
        return view.getShownMessages().toString();
    }

    @Test
    void cm053LoadsAddsAndSavesScenesByNumber() {
        ParamSetCm053Plugin plugin = new ParamSetCm053Plugin();
        // CM053 opens with one stored row. Its scene is kept by number S1 and resolved back to a
        // scene object on load, and userId 7 records who last changed it.
        FormView view = ParamForms.open(plugin, ParamForms.serialized("CM053", PsDataTypeEnum.MULTI,
                "{\"config\":true,\"entryentity\":[{\"type\":\"1\",\"sceneNumber\":\"S1\",\"setting\":\"2\",\"userId\":7}]}"),
                "entryentity", "type", "scene", "setting", "user", "updatetime");
        assertEquals("S1", ((DynamicObject) view.getModel().getValue("scene", 0)).getString("number"));
        ParamForms.item(plugin, view, "add");
        // Member 62 is saved under its number S2, not its id.
        view.getModel().setValue("scene", 62L, 1);
        // A successful btnok stores the JSON and closes the view.
        ParamForms.click(plugin, "btnok");

        JSONObject stored = ParamSettingServiceHelper.getJSON(ParamForms.MODEL, "CM053");
        JSONArray rows = stored.getJSONArray("entryentity");
        assertEquals("S1", rows.getJSONObject(0).getString("sceneNumber"));
        assertEquals("2", rows.getJSONObject(0).getString("setting"));
        assertEquals("S2", rows.getJSONObject(1).getString("sceneNumber"));
        assertEquals("1", rows.getJSONObject(1).getString("type"));
        // the unchanged row keeps who changed it last; the new row names the current user
        assertEquals(7L, rows.getJSONObject(0).getLongValue("userId"));
        assertEquals(RequestContext.get().getCurrUserId(), rows.getJSONObject(1).getLongValue("userId"));
        assertTrue(view.isClosed());
    }

    @Test
    void cm053RefusesASceneAnotherRowHoldsAndASaveWithoutScene() {
        ParamSetCm053Plugin plugin = new ParamSetCm053Plugin();
        FormView view = ParamForms.open(plugin, ParamForms.serialized("CM053", PsDataTypeEnum.MULTI,
                "{\"config\":true,\"entryentity\":[{\"type\":\"1\",\"sceneNumber\":\"S1\",\"setting\":\"0\"}]}"),
                "entryentity", "type", "scene", "setting", "user", "updatetime");
        ParamForms.item(plugin, view, "add");
        // Member 61 is S1, which row 0 already holds, so the edit is refused and the cell is
        // cleared.
        view.getModel().setValue("scene", 61L, 1);
        assertTrue(messages(view).contains("第 1 行已存在新设的情景"), messages(view));
        assertNull(view.getModel().getValue("scene", 1));

        ParamForms.item(plugin, view, "add");
        // The second added row has no scene, so the save is refused: nothing is stored and the
        // view stays open.
        ParamForms.click(plugin, "btnok");
        assertTrue(messages(view).contains("情景不能为空"), messages(view));
        assertNull(ParamSettingServiceHelper.getString(ParamForms.MODEL, "CM053"));
        assertFalse(view.isClosed());
    }

    @Test
    void cm056NamesBothRowsOfARepeatedSceneAndPeriod() {
        ParamSetCm056Plugin plugin = new ParamSetCm056Plugin();
        FormView view = ParamForms.open(plugin, ParamForms.serialized("CM056", PsDataTypeEnum.MULTI, null),
                "entryentity", "applyscenario", "currentperiod", "exchangeperiod", "user", "updatetime");
        // Both rows get scenario 61 and current period 52 but different exchange periods (51, 52).
        // The expected refusal shows that exchange period does not make a row distinct.
        for (int row = 0; row < 2; row++) {
            ParamForms.item(plugin, view, "add");
            view.getModel().setValue("applyscenario", 61L, row);
            view.getModel().setValue("currentperiod", 52L, row);
            view.getModel().setValue("exchangeperiod", row == 0 ? 51L : 52L, row);
        }
        ParamForms.click(plugin, "btnok");
        // The regular expression allows one or more spaces before 2 in the message that names both
        // rows.
        assertTrue(messages(view).matches(".*第 1 行和第 +2 行的情景和当前期间一样.*"), messages(view));

        EntryGrid grid = view.getControl("entryentity");
        // Selecting row 1 and deleting it leaves one row, so the next save succeeds. The row is
        // stored by numbers: 61 as S1, 52 as M02 and 51 as M01, under the keys sceario,
        // currentPeriod and exchangePeriod.
        grid.selectRows(1);
        ParamForms.item(plugin, view, "del");
        ParamForms.click(plugin, "btnok");
        JSONObject row = ParamSettingServiceHelper.getJSON(ParamForms.MODEL, "CM056").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("S1", row.getString("sceario"));
        assertEquals("M02", row.getString("currentPeriod"));
        assertEquals("M01", row.getString("exchangePeriod"));
    }

    @Test
    void cm005KeepsAdjustShownAndRefusesABlankName() {
        ParamSetCm005Plugin plugin = new ParamSetCm005Plugin();
        FormView view = ParamForms.open(plugin, ParamForms.serialized("CM005", PsDataTypeEnum.MULTI, null),
                "entryentity", "isshow", "presetname", "showname", "entrydescription", "businesstypevalue");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertFalse(rows.isEmpty());
        // eadj stays -1 when no row has business type EADJ, and then the isshow check is skipped.
        // If several rows match, the last one wins.
        int eadj = -1;
        for (int i = 0; i < rows.size(); i++) {
            if ("EADJ".equals(rows.get(i).getString("businesstypevalue"))) {
                eadj = i;
            }
        }
        if (eadj >= 0) {
            // Unticking isshow on the EADJ row is reverted, so the value read back is TRUE.
            view.getModel().setValue("isshow", false, eadj);
            assertEquals(Boolean.TRUE, view.getModel().getValue("isshow", eadj));
        }
        // A show name of a single space counts as blank, so the save is refused and CM005 stays
        // unstored.
        view.getModel().setValue("showname", " ", 0);
        ParamForms.click(plugin, "btnok");
        assertTrue(messages(view).contains("显示名称不能为空"), messages(view));
        assertNull(ParamSettingServiceHelper.getString(ParamForms.MODEL, "CM005"));
    }

    @Test
    void bindingCreatesTheOriginalCurrencyOnceWhenCm031IsOn() {
        // Adds a Currency root (id 90) to the currency member tree of the first model, under which
        // the binding can create the OC member.
        StandIn.row("bcm_currencymembertree", "id", 90L, "model", MemoryStore.rows("bcm_model").get(0), "number", "Currency",
                "longnumber", "Currency");
        // The save operation and the binding plugin share one view. Each btnok click runs the save
        // first, then the binding.
        kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation save = new kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation();
        ParamSetBindingPlugin binding = new ParamSetBindingPlugin();
        FormView view = ParamForms.open(save, ParamForms.serialized("CM031", PsDataTypeEnum.CHECKBOX, "false"), null);
        // Sets params to false directly on the data entity, so the setValue(true) below is a real
        // change.
        view.getModel().getDataEntity().set("params", false);
        save.setView(view);
        binding.setView(view);
        view.getModel().setValue("params", true);
        // Saving and binding twice must still leave exactly one OC member, so a repeated binding
        // does not create a second one.
        for (int i = 0; i < 2; i++) {
            ParamForms.click(save, "btnok");
            ParamForms.click(binding, "btnok");
        }
        assertTrue(ParamSettingServiceHelper.getBoolean(ParamForms.MODEL, "CM031"));
        long oc = MemoryStore.rows("bcm_currencymembertree").stream().filter(r -> "OC".equals(r.getString("number"))).count();
        assertEquals(1L, oc);
    }

    @Test
    void cm018RefusesADetailRangeForACustomPropertyAndWritesTheLedgerSetting() {
        // Property value 300, numbered P1, belongs to defined property 400. The stored row points
        // at oid 300, so the plugin shows pid as the text "400".
        StandIn.row("bcm_definedpropertyvalue", "id", 300L, "number", "P1", "propertyid", StandIn.row("bcm_definedproperty", "id", 400L));
        ParamSetCm018Plugin plugin = new ParamSetCm018Plugin();
        FormView view = openCm018(plugin, "E1", 300L, "P1");
        assertEquals("E1", view.getModel().getValue("entity", 0));
        assertEquals("400", view.getModel().getValue("pid", 0));

        // The first save is refused for row 1 (organisation E1, a custom-property row) while its
        // range is "90". After the range is changed to "10", the save writes the check-ledger
        // setting and closes the view.
        ParamForms.click(plugin, "btnok");
        assertTrue(messages(view).contains("第1行，组织“E1”为自定义属性"), messages(view));
        view.getModel().setValue("rangevalue", "10", 0);
        ParamForms.click(plugin, "btnok");
        DynamicObject saved = MemoryStore.rows("bcm_checkledgersetting").get(0);
        assertEquals("10", saved.getDynamicObjectCollection("dentity").get(0).getString("rangevalue"));
        assertTrue(view.isClosed());
    }

    @Test
    void cm018SavesAPlainOrganizationRowWithADetailRange() {
        ParamSetCm018Plugin plugin = new ParamSetCm018Plugin();
        // Member 301 has no property-value row and its number equals the organisation, so the
        // stored range "90" saves unchanged.
        FormView view = openCm018(plugin, "E2", 301L, "E2");

        ParamForms.click(plugin, "btnok");
        DynamicObject saved = MemoryStore.rows("bcm_checkledgersetting").get(0);
        assertEquals("90", saved.getDynamicObjectCollection("dentity").get(0).getString("rangevalue"));
        assertTrue(view.isClosed());
    }

    /** Opens CM018 on one stored row: an organisation, its member id and the number shown. */
    private static FormView openCm018(ParamSetCm018Plugin plugin, String entity, long oid, String num) {
        // Builds one dentity row and stores it as setting 70 (number CM018, model 1) before
        // opening, so the plugin loads it as row 0.
        DynamicObject row = new DynamicObject("bcm_checkledgersetting.dentity");
        row.set("isshow", true);
        row.set("entity", entity);
        row.set("oid", oid);
        row.set("num", num);
        row.set("rangevalue", "90");
        kd.bos.dataentity.entity.DynamicObjectCollection dentity = new kd.bos.dataentity.entity.DynamicObjectCollection();
        dentity.add(row);
        StandIn.row("bcm_checkledgersetting", "id", 70L, "number", "CM018", "model", 1L, "dentity", dentity);
        return ParamForms.open(plugin, ParamForms.serialized("CM018", PsDataTypeEnum.MULTI, null),
                "dentity", "entity", "oid", "pid", "num", "rangevalue", "remark");
    }

    @Test
    void cm034OffersTheModelsScenariosButTheRootAndSavesThePick() {
        ParamSetCm034Plugin plugin = new ParamSetCm034Plugin();
        // Builds the view by hand instead of through ParamForms.open. This lets scenario be
        // registered as a BasedataEdit on bcm_scenemembertree, so F7 selection and id-to-object
        // lookup work.
        FormView view = new FormView("paramset");
        view.getFormShowParameter().setCustomParam("epbs_paramsetting_model", ParamForms.serialized("CM034", PsDataTypeEnum.MULTI, "{\"config\":1,\"scenario\":61}"));
        kd.bos.form.field.BasedataEdit scenario = new kd.bos.form.field.BasedataEdit();
        scenario.setKey("scenario");
        view.addControl(scenario);
        ((kd.bos.entity.datamodel.FormDataModel) view.getModel()).registerBasedataField("scenario", "bcm_scenemembertree");
        // Clears config and scenario, so the scenario shown after afterCreateNewData can only come
        // from the stored JSON value 61, which is S1.
        view.getModel().getDataEntity().set("config", null);
        view.getModel().getDataEntity().set("scenario", null);
        plugin.setView(view);
        plugin.registerListener(new java.util.EventObject(view));
        plugin.afterCreateNewData(new java.util.EventObject(view));
        assertEquals("S1", ((DynamicObject) view.getModel().getValue("scenario")).getString("number"));

        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        // beforeF7Select fills the list filter. Root member 60 is added after that and then tested
        // against the same filter. Expecting 2 matches means the root is not among them.
        plugin.beforeF7Select(new kd.bos.form.field.events.BeforeF7SelectEvent(scenario, "scenario", -1, list));
        kd.bos.orm.query.QFilter filter = list.getListFilterParameter().getQFilters().get(0);
        StandIn.row("bcm_scenemembertree", "id", 60L, "model", MemoryStore.rows("bcm_model").get(0), "number", "Scenario");
        assertEquals(2L, MemoryStore.rows("bcm_scenemembertree").stream().filter(filter::matches).count());

        view.getModel().setValue("scenario", 62L);
        ParamForms.click(plugin, "btnok");
        // The picked scenario is saved as its id, 62, read back as a long.
        assertEquals(62L, ParamSettingServiceHelper.getJSON(ParamForms.MODEL, "CM034").getLongValue("scenario"));
    }

    @Test
    void bindingRefusesTheIcVersionWhenTheCubeCannotTakeIt() {
        ParamSetBindingPlugin binding = new ParamSetBindingPlugin();
        // CM060 starts stored as false. Turning it on is refused with a message about the cube
        // version, and params goes back to FALSE.
        FormView view = ParamForms.open(binding, ParamForms.serialized("CM060", PsDataTypeEnum.CHECKBOX, "false"), null);
        view.getModel().getDataEntity().set("params", false);
        view.getModel().setValue("params", true);
        assertTrue(messages(view).contains("当前多维库版本不支持开启"), messages(view));
        assertEquals(Boolean.FALSE, view.getModel().getValue("params"));
    }
}
