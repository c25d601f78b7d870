/*
 * Drives the table adjustment form plugin through a FormView holding a dimension panel and the
 * entryentity grid, with cube M1 preloaded with values for accounts 1001 and 1002. setUp attaches
 * the plugin to the view and registers it as a change listener on the model, so setValue calls in
 * the tests reach the plugin. open passes the selected cells and common members as custom
 * parameters and runs afterCreateNewData, which fills the grid. The tests read the grid rows, edit
 * the adjustment or the adjusted total, and save with btn_save, after which the ERAdj values are
 * queried back from the cube.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class TableAdjustPluginTest {

    /**
     * Cube coordinate order, used by cell and by the coordinate arrays in the assertions.
     */
    private static final String[] DIMS = {"Entity", "Account", "Process", "AuditTrail", "Currency", "Scenario"};

    private FormView view;
    private TableAdjustPlugin plugin;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Each dimension paired with the member entity its members live in; membermodel records
        // that link.
        String[][] dims = {{"Entity", "bcm_entitymembertree"}, {"Account", "bcm_accountmembertree"},
            {"Process", "bcm_processmembertree"}, {"AuditTrail", "bcm_audittrialmembertree"}, {"Currency", "bcm_currencymembertree"}, {"Scenario", "bcm_scenemembertree"}};
        Map<String, DynamicObject> dimRows = new HashMap<>();
        long id = 1;
        for (String[] dim : dims) {
            dimRows.put(dim[0], StandIn.row("bcm_dimension", "id", id++, "number", dim[0], "name", dim[0], "membermodel", dim[1], "model", model));
        }
        // Dimension, member entity, number and name for each member row. CWP is the adjustment
        // audit trail member whose name the header shows.
        String[][] members = {{"Process", "bcm_processmembertree", "EIRpt", "Input"}, {"AuditTrail", "bcm_audittrialmembertree", "EntityInput", "Entity input"},
            {"AuditTrail", "bcm_audittrialmembertree", "CWP", "Form adjustment"}, {"Currency", "bcm_currencymembertree", "CNY", "Yuan"}, {"Scenario", "bcm_scenemembertree", "S1", "Actual"}};
        for (String[] m : members) {
            StandIn.row(m[1], "id", id++, "number", m[2], "name", m[3], "longnumber", m[2], "model", model, "dimension", dimRows.get(m[0]));
        }
        // For 1001, EIRpt holds 100, ERpt holds 150 and ERAdj at CWP holds 30. For 1002, EIRpt and
        // ERpt both hold 10 and there is no CWP value.
        cell("1001", "EIRpt", "ATTotal", 100);
        cell("1001", "ERpt", "ATTotal", 150);
        cell("1001", "ERAdj", "CWP", 30);
        cell("1002", "EIRpt", "ATTotal", 10);
        cell("1002", "ERpt", "ATTotal", 10);

        view = new FormView("bcm_tableadjust");
        view.addControl(new Container("dimpanel"));
        view.addControl(new EntryGrid("entryentity"));
        // Starts empty; afterCreateNewData adds the rows.
        view.getModel().getDataEntity().set("entryentity", new DynamicObjectCollection());
        plugin = new TableAdjustPlugin();
        plugin.setView(view);
        ((kd.bos.entity.datamodel.FormDataModel) view.getModel()).addDataModelChangeListener(plugin);
    }

    /**
     * Writes a value at org A, currency CNY and scenario S1, in DIMS order.
     */
    private static void cell(String account, String process, String auditTrail, int value) {
        CellSet cells = new CellSet(DIMS, new String[] {"fmoney"});
        cells.set(new String[] {"A", account, process, auditTrail, "CNY", "S1"}, "fmoney", new BigDecimal(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    private void open() {
        // selected and original get equal but separate maps for the same two accounts, so changing
        // one list leaves the other as it is.
        List<Map<String, String>> selected = new ArrayList<>();
        List<Map<String, String>> original = new ArrayList<>();
        for (String account : Arrays.asList("1001", "1002")) {
            Map<String, String> cell = new HashMap<>();
            cell.put("Entity", "A|11");
            cell.put("Account", account);
            selected.add(cell);
            original.add(new HashMap<>(cell));
        }
        Map<String, String> common = new HashMap<>();
        common.put("Process", "EIRpt");
        common.put("AuditTrail", "EntityInput");
        common.put("Currency", "CNY");
        common.put("Scenario", "S1");
        // Display names keyed by dimension and member number, passed serialized. The account
        // column shows Cash for 1001 from here.
        Table<String, String, String> names = HashBasedTable.create();
        names.put("Entity", "A", "A Co");
        names.put("Account", "1001", "Cash");
        names.put("Account", "1002", "Bank");
        view.getFormShowParameter().setCustomParam("model", 1L);
        view.getFormShowParameter().setCustomParam("cube", "M1");
        view.getFormShowParameter().setCustomParam("selectcell", selected);
        view.getFormShowParameter().setCustomParam("oriselectcell", original);
        view.getFormShowParameter().setCustomParam("commonmember", common);
        view.getFormShowParameter().setCustomParam("oricommonmember", new HashMap<>(common));
        // Audit trail member the adjustment is written under; the saved value is read back at CWP.
        view.getFormShowParameter().setCustomParam("adjustatmem", "CWP");
        view.getFormShowParameter().setCustomParam("dimMemNum2Name", ObjectSerialUtil.toByteSerialized(names));
        // Runs the plugin's data setup with every parameter above in place, giving one grid row
        // per selected cell.
        plugin.afterCreateNewData(new EventObject(view));
    }

    @Test
    void cellsShowTheirMembersAndValuesAndTheEditedAdjustmentIsSaved() {
        open();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // the member columns are filled under the lower-case keys the grid has
        assertTrue(rows.get(0).containsProperty("account") && rows.get(0).containsProperty("accountnumber"));
        assertTrue(rows.get(0).containsProperty("entitynumber"));
        assertEquals("Cash", rows.get(0).getString("account"));
        assertEquals("1001", rows.get(0).getString("accountnumber"));
        assertEquals("A", rows.get(0).getString("entitynumber"));
        // the common audit trail shows the adjustment audit member
        assertEquals("Form adjustment", ((DynamicObject) view.getModel().getDataEntity().get("bcm_audittrialmembertree_audittrail")).getString("name"));
        // before 100, adjusted total 150, form adjustment 30: the other adjustments are 20
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) rows.get(0).get("cellvalue")));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) rows.get(0).get("afterWithCwp")));

        // the user edits the adjustment of the first row: the adjusted total follows
        view.getModel().setValue("adjustdata", "50", 0);
        // 170 is the before value 100 plus the other adjustments 20 plus the new adjustment 50.
        assertEquals(0, new BigDecimal("170").compareTo((BigDecimal) rows.get(0).get("afterdata")));

        // Saving sets true as return data, closes the form and writes the grid's adjustments to
        // the cube.
        plugin.click(new EventObject(new Control("btn_save")));
        assertEquals(true, view.getReturnData());
        assertTrue(view.isClosed());
        // The read-back is restricted to Process ERAdj, where the saved adjustment lands.
        DimensionFilterItem process = new DimensionFilterItem();
        process.setName("Process");
        process.getValues().add("ERAdj");
        CellSet saved = new OlapConnection("M1").query(new String[] {"fmoney"}, Arrays.asList(process));
        // Compared through its text, so the check holds whatever numeric type the cube returns.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(String.valueOf(
                saved.get(new String[] {"A", "1001", "ERAdj", "CWP", "CNY", "S1"}, "fmoney")))));
        // a row left without an adjustment writes nothing
        assertEquals(null, saved.get(new String[] {"A", "1002", "ERAdj", "CWP", "CNY", "S1"}, "fmoney"));
    }

    @Test
    void editingTheAdjustedTotalGivesTheFormAdjustmentTheDifference() {
        open();
        // The edit goes the other way here: the total is set and the adjustment is derived from
        // it.
        view.getModel().setValue("afterdata", "125", 0);
        // 125 - other adjustments 20 - before 100
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) view.getModel().getValue("adjustdata", 0)));
    }
}
