/*
 * Tests BcmMemberRangeF7 over the PickerForms Account dimension when it opens with members already
 * picked, each with a range. setSelectedData gets a LinkedHashMap so picks keep their order. The
 * view shows known picks as entry rows, tree clicks add members, and btnok returns a list of
 * BcmSelectedMember.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.formplugin.dimension.vo.BcmSelectedMember;

class BcmMemberRangeF7Test {

    @BeforeEach
    void setUp() {
        PickerForms.accountDimension();
    }

    @Test
    void theRangePickerListsThePicksWithTheirRangesAndReturnsThem() {
        BcmMemberF7Parameter f7Param = new BcmMemberF7Parameter(PickerForms.MODEL, "Account");
        Map<Long, Integer> selected = new LinkedHashMap<>();
        selected.put(101L, 50);
        selected.put(999L, 10);
        f7Param.setSelectedData(selected);
        f7Param.setReturnClassName(BcmSelectedMember.class.getName());
        BcmMemberRangeF7 plugin = new BcmMemberRangeF7();
        FormView view = PickerForms.open(plugin, f7Param);

        assertEquals(1, PickerForms.tree(view).getRootNode().getChildren().size());
        // One root node in the tree, and nine range choices in the scope combo.
        assertEquals(9, ((ComboEdit) view.getControl("scope")).getComboItems().size());
        // the unknown member 999 is skipped; A1 comes with its range and storage type
        DynamicObjectCollection rows = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals("50", rows.get(0).getString("scope"));
        assertEquals("1", rows.get(0).getString("storagetype"));

        // A2 clicked twice is added once: the return holds A1 and A2, with A2 at scope 10 and
        // storage type 2.
        PickerForms.tree(view).treeNodeClick("102");
        PickerForms.tree(view).treeNodeClick("102");
        PickerForms.click(plugin, "btnok");

        @SuppressWarnings("unchecked")
        List<BcmSelectedMember> returned = (List<BcmSelectedMember>) view.getReturnData();
        assertEquals(2, returned.size());
        assertEquals("A2", returned.get(1).getNumber());
        assertEquals(10, returned.get(1).getScope());
        assertEquals("2", returned.get(1).getStorageType());
    }
}
