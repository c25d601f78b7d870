/*
 * Drives the expand-path picker for the Process dimension. It opens with a process number and an
 * expand path of comma-joined member numbers, shows the process members as a checkable tree with a
 * side list of the checked ones, and on OK returns the checked numbers and closes. setUp seeds a
 * Process tree of a root, CCTotal below it and four leaves under CCTotal. The tests check
 * pre-checking, how one check can exclude another, and which leaves are disabled.
 */
package kd.fi.bcm.formplugin.linkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class DataTraceExpandPathPluginTest {

    private FormView view;
    private DataTraceExpandPathPlugin plugin;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // The dimension's membermodel names bcm_processmembertree, the member table that the
        // member helper fills.
        StandIn.row("bcm_dimension", "id", 5L, "number", "Process", "shortnumber", "BP", "membermodel", "bcm_processmembertree", "model", model);
        DynamicObject root = member(10L, "Process", null, "Process", 0);
        DynamicObject total = member(11L, "CCTotal", root, "Process!CCTotal", 1);
        member(12L, "Rpt", total, "Process!CCTotal!Rpt", 2);
        member(13L, "EJE", total, "Process!CCTotal!EJE", 3);
        member(14L, "SRPT", total, "Process!CCTotal!SRPT", 4);
        member(15L, "SEIC", total, "Process!CCTotal!SEIC", 5);
        view = new FormView("bcm_expandpathtree");
        view.addControl(new TreeView("treeviewap"));
        view.addControl(new F7SelectedList("f7selectedlistap"));
        view.addControl(new Control("btnok"));
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 1L);
        plugin = new DataTraceExpandPathPlugin();
        plugin.setView(view);
    }

    /**
     * Seeds one process member whose name is its number plus " name"; isleaf is true only for dseq
     * above 1, so the four members under CCTotal are leaves while the root and CCTotal are not.
     */
    private DynamicObject member(long id, String number, DynamicObject parent, String longNumber, int dseq) {
        return StandIn.row("bcm_processmembertree", "id", id, "number", number, "name", number + " name", "parent", parent,
                "longnumber", longNumber, "isleaf", dseq > 1, "storagetype", "1", "dseq", dseq, "model", MemoryStore.get("bcm_model", 1L));
    }

    /**
     * Either parameter may be null, as the third test shows.
     */
    private void open(String expandProcess, String expandPath) {
        view.getFormShowParameter().setCustomParam("expandProcess", expandProcess);
        view.getFormShowParameter().setCustomParam("expandPath", expandPath);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    /**
     * Walks the tree from the root to a depth of 9 and maps each node's text to its disabled flag;
     * the text is number, a space and name, such as "Rpt Rpt name".
     */
    private Map<String, Boolean> disabled() {
        Map<String, Boolean> result = new HashMap<>();
        ((TreeView) view.getControl("treeviewap")).getRootNode().iterate(9, n -> result.put(n.getText(), n.isDisabled()));
        return result;
    }

    @Test
    void checkedProcessesAreReturnedAsTheExpandPath() {
        // Rpt is pre-checked as node 12; NOPE matches no member and is dropped.
        open("EIRpt", "Rpt,NOPE");
        TreeView tree = view.getControl("treeviewap");
        assertEquals(Arrays.asList("12"), tree.getTreeState().getCheckedNodeIds());
        // Checking EJE adds it beside Rpt, so the side list holds two items.
        tree.treeNodeCheck("13", true);
        assertEquals(2, ((F7SelectedList) view.getControl("f7selectedlistap")).getItems().size());
        plugin.click(new EventObject(view.getControl("btnok")));
        // The returned path lists Rpt, then EJE.
        assertEquals("Rpt,EJE", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void checkingSrptUnchecksRpt() {
        open("EIRpt", "Rpt");
        TreeView tree = view.getControl("treeviewap");
        // SRPT replaces Rpt: only node 14 stays checked, and its number is kept in the page cache
        // under checkedNumber.
        tree.treeNodeCheck("14", true);
        assertEquals(Arrays.asList("14"), tree.getTreeState().getCheckedNodeIds());
        assertEquals("SRPT", view.getPageCache().get("checkedNumber"));
    }

    @Test
    void seicInANewModelLeavesOnlyRptCheckable() {
        // With SEIC as the process and no path, Rpt stays enabled while EJE is disabled; the map's
        // text serves as the failure message.
        open("SEIC", null);
        Map<String, Boolean> disabled = disabled();
        assertEquals(Boolean.FALSE, disabled.get("Rpt Rpt name"), disabled.toString());
        assertEquals(Boolean.TRUE, disabled.get("EJE EJE name"), disabled.toString());
    }
}
