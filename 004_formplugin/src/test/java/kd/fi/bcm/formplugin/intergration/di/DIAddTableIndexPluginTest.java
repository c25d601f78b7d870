/*
 * Drives DIAddTableIndexPlugin against a real table t_ic_imp on BCMConstant.DBROUTE with three
 * columns, plus a di_tableroute row naming it as the import table of scheme 501. setUp registers
 * five buttons, the label and the field combo, runs initialize and registerListener, sets
 * tablename and clicks search, which fills the combo with the table's columns. Tests set indexname
 * and mulcombofield, click add, delete or their apply variants, search again, and read labelap1,
 * shown messages and di_tableindexapply rows.
 */
package kd.fi.bcm.formplugin.intergration.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.MulComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.StandIn;

class DIAddTableIndexPluginTest {

    private FormView view;
    private DIAddTableIndexPlugin plugin;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // Dropped and recreated each time, so indexes made by an earlier test do not survive into
        // the next.
        DB.execute(BCMConstant.DBROUTE, "drop table if exists t_ic_imp");
        DB.execute(BCMConstant.DBROUTE, "create table t_ic_imp (fid bigint, fentity varchar(50), famount decimal(19,2))");
        StandIn.row("di_tableroute", "scheme", 501L, "imptable", "t_ic_imp", "comptable", "t_ic_imp_cp");
        view = new FormView("di_addtableindex");
        for (String key : new String[] {"btn_search", "btn_addindex", "btn_deleteindex", "btn_addandapply", "btn_deleteandapply"}) {
            view.addControl(new Control(key));
        }
        view.addControl(new Label("labelap1"));
        MulComboEdit combo = new MulComboEdit();
        combo.setKey("mulcombofield");
        view.addControl(combo);
        plugin = new DIAddTableIndexPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        view.getModel().setValue("tablename", "t_ic_imp");
        // Search must run first: it loads the columns into the combo the tests pick from.
        click("btn_search");
    }

    private void click(String key) {
        plugin.click(new EventObject(view.getControl(key)));
    }

    private String label() {
        return ((Label) view.getControl("labelap1")).getText();
    }

    @Test
    void searchThenAddAndApplyCreatesTheIndexAndItsApplyRow() {
        // One combo item per column: fid, fentity and famount.
        assertEquals(3, ((MulComboEdit) view.getControl("mulcombofield")).getComboItems().size());
        view.getModel().setValue("indexname", "idx_ic_ent");
        // The multi-select value is comma-wrapped and comma-separated; the index keeps this column
        // order, as the label's fentity,famount shows.
        view.getModel().setValue("mulcombofield", ",fentity,famount,");
        click("btn_addandapply");
        click("btn_search");
        // The label lists each index as name:columns.
        assertTrue(label().contains("idx_ic_ent:fentity,famount"), label());
        List<DynamicObject> rows = QueryServiceHelper.query("di_tableindexapply", "scheme,tabletype,indexfields",
                new QFilter[] {new QFilter("indexname", "=", "idx_ic_ent")});
        assertEquals(1, rows.size());
        // The apply row has tabletype 1 and stores the columns without the outer commas.
        assertEquals("1", rows.get(0).getString("tabletype"));
        assertEquals("fentity,famount", rows.get(0).getString("indexfields"));
        // dropping with apply removes the index and its apply row
        view.getModel().setValue("indexname", "idx_ic_ent");
        // Delete-and-apply drops both the index and its apply row, so a fresh search leaves the
        // label empty.
        click("btn_deleteandapply");
        click("btn_search");
        assertEquals("", label());
        assertTrue(QueryServiceHelper.query("di_tableindexapply", "id", new QFilter[0]).isEmpty());
    }

    @Test
    void refusesBadNamesTakenColumnsAndIndexesMadeElsewhere() {
        view.getModel().setValue("indexname", "1idx");
        view.getModel().setValue("mulcombofield", ",fentity,");
        click("btn_addindex");
        DB.execute(BCMConstant.DBROUTE, "create index idx_outside on t_ic_imp (fentity)");
        click("btn_search");
        view.getModel().setValue("indexname", "idx_again");
        view.getModel().setValue("mulcombofield", ",fentity,");
        click("btn_addindex");
        view.getModel().setValue("indexname", "idx_outside");
        click("btn_deleteindex");
        assertEquals(3, view.getShownMessages().size());
        assertTrue(view.getShownMessages().get(0).toString().contains("索引名不能以数字开头"));
        assertTrue(view.getShownMessages().get(1).toString().contains("idx_again"));
        assertTrue(view.getShownMessages().get(2).toString().contains("不能删除不是通过后台添加的索引"));
        assertTrue(label().contains("idx_outside:fentity"), label());
    }
}
