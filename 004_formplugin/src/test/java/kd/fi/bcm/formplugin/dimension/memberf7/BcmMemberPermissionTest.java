/*
 * Checks that BcmMemberTreeF7 hides, and will not return, a member covered by a permission class
 * on the PickerForms Account dimension. A bcm_permclass_entity row puts A11 (id 103) in class 900.
 * The tree is then walked, and clicking 103 followed by OK returns nothing.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class BcmMemberPermissionTest {

    @Test
    void aMemberInAClassTheUserHasNoPermissionOnIsNeitherShownNorPicked() {
        PickerForms.accountDimension();
        StandIn.row("bcm_permclass_entity", "model", PickerForms.MODEL, "entityname", "bcm_accountmembertree", "entityid", 103L,
                "permclass", 900L);
        BcmMemberTreeF7 plugin = new BcmMemberTreeF7();
        FormView view = PickerForms.open(plugin, new BcmMemberF7Parameter(PickerForms.MODEL, "Account"));

        List<String> shown = new ArrayList<>();
        PickerForms.tree(view).getRootNode().iterate(9, node -> shown.add(node.getId()));
        // The first node walked is the tree's own root, so it is dropped; 103 is missing under A1.
        assertEquals(Arrays.asList("100", "101", "102"), shown.subList(1, shown.size()));
        PickerForms.tree(view).treeNodeClick("103");
        PickerForms.click(plugin, "btnok");
        assertNull(view.getReturnData());
    }
}
