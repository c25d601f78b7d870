/*
 * Tests the dialog that chooses common dimension members for a report filter. setUp seeds model M1
 * with Entity, Process and Currency (dseq 1 to 3) and one member each. It also seeds template T1,
 * whose page dimension Entity uses member A. The parent report's page cache holds the model id and
 * a saved scheme P1 that fixes Process to 31 and Currency to 41. The plugin builds one row per
 * dimension, then fills and locks the rows the chosen scheme covers. It opens a member list for
 * the selected row and, on save, returns JSON for the rows that have members.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class ReportFilterCommDimSetPluginTest {

    private FormView view;
    private ReportFilterCommDimSetPlugin plugin;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject entity = StandIn.row("bcm_dimension", "id", 2L, "number", "Entity", "name", "Entity", "membermodel", "bcm_entitymembertree", "dseq", 1, "model", model);
        DynamicObject process = StandIn.row("bcm_dimension", "id", 3L, "number", "Process", "name", "Process", "membermodel", "bcm_processmembertree", "dseq", 2, "model", model);
        DynamicObject currency = StandIn.row("bcm_dimension", "id", 4L, "number", "Currency", "name", "Currency", "membermodel", "bcm_currencymembertree", "dseq", 3, "model", model);
        DynamicObject a = StandIn.row("bcm_entitymembertree", "id", 21L, "number", "A", "name", "A Co", "model", model, "dimension", entity);
        StandIn.row("bcm_processmembertree", "id", 31L, "number", "EIRpt", "name", "Input", "model", model, "dimension", process);
        StandIn.row("bcm_currencymembertree", "id", 41L, "number", "CNY", "name", "Yuan", "model", model, "dimension", currency);
        DynamicObjectCollection pages = new DynamicObjectCollection();
        DynamicObject page = new DynamicObject("bcm_templateentity_pagedimentry");
        page.set("pagedim", entity);
        page.set("pagememb", a);
        page.set("pagescope", 10);
        pages.add(page);
        StandIn.row("bcm_templateentity", "id", 9L, "number", "T1", "name", "Balance", "model", model, "pagedimentry", pages);

        view = new FormView("bcm_reportfiltercommdimset");
        FormView parent = new FormView("bcm_report");
        parent.getPageCache().put("KEY_MODEL_ID", "1");
        // Scheme P1 maps dimension numbers to member ids, and the plugin reads it from the parent
        // view's page cache.
        parent.getPageCache().put(ReportDataSelectScheme.CACHE_KEY, "{\"P1\":{\"Process\":31,\"Currency\":41}}");
        view.setParentView(parent);
        ComboEdit combo = new ComboEdit();
        combo.setKey("reportdata");
        view.addControl(combo);
        ItemClassEdit typeMember = new ItemClassEdit();
        typeMember.setKey("typemember");
        view.addControl(typeMember);
        view.addControl(new EntryGrid("entryentity"));
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        ((AbstractFormDataModel) view.getModel()).registerBasedataField("dim", "bcm_dimension");
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 1L);
        view.getFormShowParameter().setCustomParam("tempid", 9L);
        // The combo offers scheme P1, which is also chosen by default when the form opens.
        view.getFormShowParameter().setCustomParam("comboItems", "[{\"value\":\"P1\"}]");
        view.getFormShowParameter().setCustomParam("defaultCombo", "P1");
        plugin = new ReportFilterCommDimSetPlugin();
        plugin.setView(view);
        ((kd.bos.entity.datamodel.FormDataModel) view.getModel()).addDataModelChangeListener(plugin);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    @Test
    void presetMembersFillTheRowsAndPickedMembersAreReturned() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // There are three rows, one per dimension in dseq order. Row 2 is Currency, filled from P1
        // with Yuan and locked, while row 0, Entity, is not in P1 and stays empty.
        assertEquals(3, rows.size());
        assertEquals("Yuan", rows.get(2).getString("member"));
        assertEquals(false, view.getEnabled().get("member#2"));
        assertEquals(null, rows.get(0).getString("member"));

        // member picker for the entity row: limited to the template's page member, multi-select
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // With row 0 selected, a member click opens the entity member list with multi-select.
        plugin.click(new EventObject(new Control("member")));
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bcm_entitymembertree", list.getBillFormId());
        assertTrue(list.isMultiSelect());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(21L);
        row.setNumber("A");
        row.setName("A Co");
        picked.add(row);
        // The callback under key member writes the picked member's name into the selected row.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "member", picked));
        assertEquals("A Co", rows.get(0).getString("member"));

        plugin.click(new EventObject(new Control("btn_save")));
        // The return data is JSON text; each element holds a dimension number and its members with
        // id, number and name.
        JSONArray saved = JSONArray.parseArray((String) view.getReturnData());
        assertEquals(3, saved.size());
        assertEquals("Entity", saved.getJSONObject(0).getString("number"));
        assertEquals("A", saved.getJSONObject(0).getJSONArray("members").getJSONObject(0).getString("number"));
        assertTrue(view.isClosed());
    }

    @Test
    void customChoiceClearsTheRowsAndRowsWithoutMembersAreLeftOut() {
        // The custom choice clears the data of all three rows.
        view.getModel().setValue("reportdata", "zidingyi");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(rows.get(0).get("data"), rows.get(1).get("data"), rows.get(2).get("data")));
        // back to the preset: process and currency come from it and are locked
        view.getModel().setValue("reportdata", "P1");
        assertEquals("Input", rows.get(1).getString("member"));
        assertEquals(false, view.getEnabled().get("member#1"));
        assertEquals(true, view.getEnabled().get("member#0"));
        // no row selected: the member picker does not open
        plugin.click(new EventObject(new Control("member")));
        assertTrue(view.getShownForms().isEmpty());
        plugin.click(new EventObject(new Control("btn_save")));
        JSONArray saved = JSONArray.parseArray((String) view.getReturnData());
        // Only Process and Currency have members, so the Entity row is left out and two elements
        // remain. Each member id is written as a string such as "41".
        assertEquals(2, saved.size());
        assertEquals(JSONObject.parseObject("{\"id\":\"41\",\"number\":\"CNY\",\"name\":\"Yuan\"}"), saved.getJSONObject(1).getJSONArray("members").getJSONObject(0));
    }
}
