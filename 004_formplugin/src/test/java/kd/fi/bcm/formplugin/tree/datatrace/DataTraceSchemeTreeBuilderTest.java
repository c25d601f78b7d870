/*
 * Checks that buildSchemeTree turns each queried bcm_datatracescheme row into a child of an opened
 * root with id "0", copying id, number, name and isdefault and linking the child back to the root.
 * It also checks that an empty collection gives a root with no children.
 */
package kd.fi.bcm.formplugin.tree.datatrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.StandIn;

class DataTraceSchemeTreeBuilderTest {

    @Test
    void schemesBecomeChildrenOfAnOpenedRoot() {
        StandIn.reset();
        StandIn.row("bcm_datatracescheme", "id", 1L, "number", "S1", "name", "Scheme 1", "isdefault", true);
        StandIn.row("bcm_datatracescheme", "id", 2L, "number", "S2", "name", "Scheme 2", "isdefault", false);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datatracescheme", "id, number, name, isdefault", null);

        DataTraceSchemeTreeNode root = DataTraceSchemeTreeBuilder.buildSchemeTree(doc);

        assertEquals("0", root.getId());
        assertTrue(root.isOpened());
        assertEquals(2, root.getChildren().size());
        // The first child is expected to be scheme 1, the first seeded row.
        DataTraceSchemeTreeNode first = (DataTraceSchemeTreeNode) root.getChildren().get(0);
        assertEquals("1 S1 Scheme 1 true", first.getId() + " " + first.getNumber() + " " + first.getName() + " " + first.isDefault());
        assertEquals(root, first.getParent());
        assertEquals(0, DataTraceSchemeTreeBuilder.buildSchemeTree(new DynamicObjectCollection()).getChildren().size());
    }
}
