/*
 * Drives ExchangeRateImportFieldMappingPlugin through a hand-built FormView to check how a model's
 * mapping from rate value fields to rate accounts is loaded, edited and saved. setUp seeds the
 * RateForms data, one rate row of table 501 and one saved mapping row, registers the controls the
 * plugin looks up, and passes the model id as KEY_MODEL_ID. It then calls registerListener,
 * afterCreateNewData and afterBindData in form order. Each test acts only through plugin callbacks
 * (toolbar itemClick, the picker's closedCallBack, the OK click) and reads back the grid, shown
 * messages, whether the view closed and what bcm_ratefieldsetting holds.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.StandIn;

class ExchangeRateImportFieldMappingPluginTest {

    private FormView view;
    private ExchangeRateImportFieldMappingPlugin plugin;

    @BeforeEach
    void setUp() {
        RateForms.store();
        // Rate row of table 501 carrying both excval and indirectexrate; the first test expects
        // the source combo to offer exactly these two values, in that order.
        StandIn.row("bd_exrate_tree", "exctable", 501L, "orgcur", RateForms.usd, "cur", RateForms.cny,
                "excval", new java.math.BigDecimal("7.10"), "indirectexrate", new java.math.BigDecimal("0.14"));
        // One saved mapping (excval to the closing-rate account, dseq 0), so the grid starts with
        // row 0 and an added row becomes row 1.
        StandIn.row("bcm_ratefieldsetting", "model", RateForms.model, "sourcefield", "excval", "rateaccount", RateForms.endRate, "dseq", 0);
        view = new FormView("bcm_ratefieldmapping");
        view.addControl(new Toolbar("advcontoolbarap"));
        view.addControl(new Control("btnok"));
        view.addControl(new EntryGrid("entryentity"));
        ComboEdit source = new ComboEdit();
        source.setKey("source");
        view.addControl(source);
        BasedataEdit target = new BasedataEdit();
        target.setKey("target");
        view.addControl(target);
        ((FormDataModel) view.getModel()).registerBasedataField("target", "bcm_accountmembertree");
        // Entry collection starts empty, so grid row indexes come only from the saved mapping and
        // from added rows.
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", RateForms.model.getPkValue());
        plugin = new ExchangeRateImportFieldMappingPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
    }

    /**
     * Imitates the account picker returning: closedCallBack with action id selectAccount and a
     * one-row collection holding id, which the tests expect to land in the selected grid row's
     * target.
     */
    private void pickAccount(Object id) {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(id));
        plugin.closedCallBack(new ClosedCallBackEvent(view, "selectAccount", picked));
    }

    private List<String> messages() {
        return view.getShownMessages().stream().map(m -> m.getText()).collect(Collectors.toList());
    }

    /**
     * After one add, row 1 gets indirectexrate and the average-rate account; OK saves both rows,
     * and ordering by dseq puts the new row second with dseq 1, equal to its grid index.
     */
    @Test
    void theSavedMappingLoadsAndAnAddedRowIsSavedInGridOrder() {
        assertEquals("excval", view.getModel().getValue("source", 0));
        List<String> offered = ((ComboEdit) view.getControl("source")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(Arrays.asList("excval", "indirectexrate"), offered);

        plugin.itemClick(new ItemClickEvent(view, "add", "add"));
        view.getModel().setValue("source", "indirectexrate", 1);
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        pickAccount(RateForms.avgRate.getPkValue());
        plugin.click(new EventObject(view.getControl("btnok")));

        assertTrue(view.isClosed());
        DynamicObjectCollection saved = QueryServiceHelper.query("bcm_ratefieldsetting", "sourcefield,rateaccount,dseq", null, "dseq");
        assertEquals(2, saved.size());
        assertEquals("indirectexrate", saved.get(1).getString("sourcefield"));
        assertEquals(RateForms.avgRate.getPkValue(), saved.get(1).get("rateaccount"));
        assertEquals(1, saved.get(1).getInt("dseq"));
    }

    @Test
    void incompleteRowsAndTwoRowsOfOneAccountAreRefused() {
        plugin.itemClick(new ItemClickEvent(view, "add", "add"));
        plugin.click(new EventObject(view.getControl("btnok")));
        view.getModel().setValue("source", "indirectexrate", 1);
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        pickAccount(RateForms.endRate.getPkValue());
        plugin.click(new EventObject(view.getControl("btnok")));

        assertEquals(Arrays.asList("第 2 行数据源值字段和汇率科目不能为空，请选择填写完整。",
                "第 2 行和第 1 行记录映射同一个汇率科目，请重新选择汇率科目。"), messages());
        assertFalse(view.isClosed());
        assertEquals(1, QueryServiceHelper.query("bcm_ratefieldsetting", "id", null).size());
    }

    @Test
    void deletingNeedsAPickedRow() {
        plugin.itemClick(new ItemClickEvent(view, "delete", "delete"));
        assertEquals(Arrays.asList("请选择行再操作。"), messages());
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        plugin.itemClick(new ItemClickEvent(view, "delete", "delete"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }
}
