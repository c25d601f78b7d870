/*
 * Drives the BcmMemberListF7, BcmMemberTreeF7, BcmMemberSelectedF7 and BcmMemberTreeRangeF7
 * pickers, and the custom property tree builder, over the Account dimension PickerForms sets up
 * before each test. Each test builds an F7 parameter, opens a plug-in on a fresh view and clicks
 * tree nodes, entry rows and btnok. It then reads the view's return data, shown messages and
 * closed state. The list and selected pickers return a ListSelectedRowCollection. The tree pickers
 * return a map from member id to a list starting with number and name.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.dimension.vo.BcmSelectedMember;

class BcmMemberPickersTest {

    @BeforeEach
    void setUp() {
        PickerForms.accountDimension();
    }

    /**
     * Parameter for model 1's Account dimension asking for ListSelectedRow results; one test
     * switches it to BcmSelectedMember.
     */
    private static BcmMemberF7Parameter param() {
        BcmMemberF7Parameter f7Param = new BcmMemberF7Parameter(PickerForms.MODEL, "Account");
        f7Param.setReturnClassName(ListSelectedRow.class.getName());
        return f7Param;
    }

    @Test
    void theListPickerShowsTheSelectableRangeAndReturnsListRows() {
        BcmMemberF7Parameter f7Param = param();
        // A1 with all its children, and the unknown 999 "itself" (kept by id, matching no row)
        f7Param.setSelectRange(new java.util.HashMap<>());
        f7Param.getSelectRange().put(101L, 50);
        f7Param.getSelectRange().put(999L, 10);
        BcmMemberListF7 plugin = new BcmMemberListF7();
        FormView view = PickerForms.open(plugin, f7Param);

        List<DynamicObject> rows = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Rows come in member order, A1 then A11; A2 lies outside both ranges.
        assertEquals(Arrays.asList("A1", "A11"), Arrays.asList(rows.get(0).getString("number"), rows.get(1).getString("number")));
        assertEquals(2, rows.size());
        // Row index 1 is A11, so the returned row carries its id 103.
        plugin.entryRowClick(new RowClickEvent(view.getControl("entryentity"), 1));
        PickerForms.click(plugin, "btnok");

        ListSelectedRowCollection returned = (ListSelectedRowCollection) view.getReturnData();
        assertEquals(103L, returned.get(0).getPrimaryKeyValue());
        assertEquals("A11", returned.get(0).getNumber());
        assertTrue(view.isClosed());
    }

    @Test
    void aSingleSelectTreePickerKeepsTheLastPickAndWantsOne() {
        BcmMemberF7Parameter f7Param = param();
        f7Param.setMultiSelect(false);
        BcmMemberTreeF7 plugin = new BcmMemberTreeF7();
        FormView view = PickerForms.open(plugin, f7Param);

        // OK with nothing picked returns null and keeps the form open; the tip checked at the end
        // comes from this click.
        PickerForms.click(plugin, "btnok");
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
        // In single-select mode each click replaces the last pick, so only 102 (A2) is left.
        PickerForms.tree(view).treeNodeClick("101");
        PickerForms.tree(view).treeNodeClick("root");
        PickerForms.tree(view).treeNodeClick("102");
        PickerForms.click(plugin, "btnok");

        // the tree picker hands back the picks as member id -> [number, name, range, kind]
        @SuppressWarnings("unchecked")
        Map<String, List<String>> returned = (Map<String, List<String>>) view.getReturnData();
        assertEquals(Collections.singleton("102"), returned.keySet());
        assertEquals("A2", returned.get("102").get(0));
        assertEquals("tip: Pick at least one member.", view.getShownMessages().get(0).toString());
    }

    @Test
    void theTreeOpensAtThePicksAndTheSelectedPickerListsThem() {
        BcmMemberF7Parameter f7Param = param();
        f7Param.setSelectIds(new HashSet<>(Arrays.asList(103L, 102L)));
        FormView view = PickerForms.open(new BcmMemberTreeF7(), f7Param);

        // Child 0 of the root is the Account member, its text being number then name; it has the
        // two children A1 and A2.
        TreeNode account = PickerForms.tree(view).getRootNode().getChildren().get(0);
        assertEquals("Account Account name", account.getText());
        assertEquals(2, account.getChildren().size());
        // the parents of A11 (and of A2) open
        assertEquals(new HashSet<>(Arrays.asList("100", "101")), PickerForms.tree(view).getExpandedNodes());

        BcmMemberSelectedF7 selected = new BcmMemberSelectedF7();
        FormView selectedView = PickerForms.open(selected, f7Param);
        // Both preset ids are listed as entry rows; picking row 0 and OK returns one row.
        assertEquals(2, selectedView.getModel().getEntryRowCount("entryentity"));
        selected.entryRowClick(new RowClickEvent(selectedView.getControl("entryentity"), 0));
        PickerForms.click(selected, "btnok");
        assertEquals(1, ((ListSelectedRowCollection) selectedView.getReturnData()).size());
    }

    @Test
    void theTreeRangePickerAddsClickedMembersWithTheirStorageTypeAndSkipsUnknownOnes() {
        BcmMemberF7Parameter f7Param = param();
        f7Param.setReturnClassName(BcmSelectedMember.class.getName());
        BcmMemberTreeRangeF7 plugin = new BcmMemberTreeRangeF7();
        FormView view = PickerForms.open(plugin, f7Param);

        PickerForms.tree(view).treeNodeClick("102");
        // 998 is not in the dimension, so no row is added and a tip names it.
        PickerForms.tree(view).treeNodeClick("998");
        List<DynamicObject> rows = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        // A2's storage type 2 is copied onto the row and the scope is 10.
        assertEquals("2", rows.get(0).getString("storagetype"));
        assertEquals("10", rows.get(0).getString("scope"));
        assertEquals("tip: The member 998 is not in the dimension.", view.getShownMessages().get(0).toString());
        PickerForms.click(plugin, "btnok");
        // The return is keyed by member id, and its list is number, name, scope, then 1.
        assertEquals(Arrays.asList("A2", "A2 name", "10", "1"), ((Map<?, ?>) view.getReturnData()).get("102"));
    }

    @Test
    void propertyValuesHangUnderTheirParentsAndTopValuesCannotBePicked() {
        // Region is a top value (parent 0) of dimension 11; East hangs under it through parent
        // 501.
        StandIn.row("bcm_definedpropertyvalue", "id", 501L, "model", StandIn.row("bcm_model", "id", PickerForms.MODEL),
                "dimension", 11L, "parent", 0L, "number", "Region", "name", "Region");
        StandIn.row("bcm_definedpropertyvalue", "id", 502L, "model", PickerForms.MODEL, "dimension", 11L, "parent", 501L,
                "number", "East", "name", "East");
        BcmMemberF7Parameter f7Param = param();
        // The builder comes from the parameter itself and is called with a null argument here.
        TreeNode root = ((BcmCustomPropertyMemberTreeBuilder) f7Param.getCustomPropertyTreeBuilder(f7Param)).builderPropertyTree(null);

        TreeNode region = root.getChildren().get(0);
        // The top value is disabled so it cannot be picked, while its child stays enabled.
        assertTrue(region.isDisabled());
        assertEquals("502", region.getChildren().get(0).getId());
        assertFalse(region.getChildren().get(0).isDisabled());
    }
}
