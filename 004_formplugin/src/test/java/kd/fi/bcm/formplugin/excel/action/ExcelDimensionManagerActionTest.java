/*
 * Tests ExcelDimensionManagerAction, which reads a dimension's members and member fields by model
 * id and dimension number. It is built from a parameter map: modelId and dimensionNumber choose
 * the dimension, and queryFields the keys of each member map. parentId, longNumber and expandLevel
 * pick a parent's children, leaves or deeper levels. getMemberDataByFieldLazy returns the member
 * maps and getDimProperties the field metadata. Both are empty for a dimension number the model
 * lacks.
 */
package kd.fi.bcm.formplugin.excel.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;

/**
 * Model M1, Account dimension: 1000 (level 1) > 1001 (level 2) > 100101 (level 3, leaf), and a
 * disabled ("A") member 1002 at level 2.
 */
class ExcelDimensionManagerActionTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "membermodel", "bcm_accountmembertree",
                "issysdimension", true, "model", model);
        // Level and leaf flag are given outright rather than derived; status C marks enabled
        // members, and A marks 1002.
        DynamicObject top = member(dim, 70L, "1000", null, 1, "0", "C");
        DynamicObject mid = member(dim, 71L, "1001", top, 2, "0", "C");
        member(dim, 72L, "100101", mid, 3, "1", "C");
        member(dim, 73L, "1002", top, 2, "1", "A");
    }

    private DynamicObject member(DynamicObject dim, long id, String number, DynamicObject parent, int level, String leaf, String status) {
        // Long numbers chain parent and child with "!", e.g. 1000!1001!100101 for the leaf.
        String longNumber = parent == null ? number : parent.getString("longnumber") + "!" + number;
        return StandIn.row("bcm_accountmembertree", "id", id, "number", number, "name", "Acc " + number, "longnumber", longNumber,
                "level", level, "isleaf", leaf, "status", status, "parent", parent, "dimension", dim, "model", model);
    }

    /**
     * Arguments alternate key and value, so their count must be even.
     */
    private static Map<String, Object> param(Object... kv) {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    /**
     * A member map without a number gives the string "null".
     */
    private static List<String> numbers(List<Map<String, Object>> rows) {
        List<String> out = new ArrayList<>();
        rows.forEach(r -> out.add(String.valueOf(r.get("number"))));
        return out;
    }

    @Test
    void theAddInGetsTheTopLevelsThenAParentsChildrenOrLeaves() {
        // With no parent the first two levels come back, 1000 (level 1) and 1001 (level 2), but
        // not the level-3 leaf.
        ExcelDimensionManagerAction top = new ExcelDimensionManagerAction(param("modelId", 1L, "dimensionNumber", "Account",
                "queryFields", Arrays.asList("number", "name")));
        // newest id first; the disabled member is left out
        assertEquals(Arrays.asList("1001", "1000"), numbers(top.getMemberDataByFieldLazy()));
        // Each member map holds the asked fields by name.
        assertEquals("Acc 1001", top.getMemberDataByFieldLazy().get(0).get("name"));

        ExcelDimensionManagerAction children = new ExcelDimensionManagerAction(param("modelId", 1L, "dimensionNumber", "Account",
                "queryFields", Arrays.asList("number"), "parentId", 71L, "longNumber", "1000!1001", "expandLevel", 1));
        assertEquals(Arrays.asList("100101"), numbers(children.getMemberDataByFieldLazy()));
        ExcelDimensionManagerAction leaves = new ExcelDimensionManagerAction(param("modelId", 1L, "dimensionNumber", "Account",
                "queryFields", Arrays.asList("number"), "parentId", 70L, "longNumber", "1000", "expandLevel", 3));
        assertEquals(Arrays.asList("100101"), numbers(leaves.getMemberDataByFieldLazy()));
    }

    @Test
    void expandingAllLevelsKeepsToTheParentsOwnSubtree() {
        DynamicObject dim = MemoryStore.get("bcm_dimension", 7L);
        // The sibling's long number 1000!10011 begins with the text 1000!1001, yet its child must
        // not come back.
        DynamicObject sibling = member(dim, 74L, "10011", MemoryStore.get("bcm_accountmembertree", 70L), 2, "0", "C");
        member(dim, 75L, "1001101", sibling, 3, "1", "C");
        ExcelDimensionManagerAction all = new ExcelDimensionManagerAction(param("modelId", 1L, "dimensionNumber", "Account",
                "queryFields", Arrays.asList("number"), "parentId", 71L, "longNumber", "1000!1001", "expandLevel", 2));
        // expandLevel 2 under 1001 stays in the 1000!1001 subtree, so only 100101 comes back.
        assertEquals(Arrays.asList("100101"), numbers(all.getMemberDataByFieldLazy()));
    }

    @Test
    void anUnknownDimensionGivesNothing() {
        // Nope is not a dimension of model 1.
        Map<String, Object> p = param("modelId", 1L, "dimensionNumber", "Nope");
        assertTrue(new ExcelDimensionManagerAction(p).getMemberDataByFieldLazy().isEmpty());
        assertTrue(new ExcelDimensionManagerAction(p).getDimProperties().isEmpty());
    }

    @Test
    void theShowListMarksPropertiesVisibleInItsOrder() {
        List<DimMetaField> fields = new ExcelDimensionManagerAction(param("modelId", 1L, "dimensionNumber", "Account")).getDimProperties();
        Map<String, DimMetaField> byName = new HashMap<>();
        fields.forEach(f -> byName.put(f.getName(), f));
        // name is first in the show list (sequence 1), and parent is shown through its name, while
        // level stays hidden.
        assertEquals(1, byName.get("name").getSequ());
        assertTrue(byName.get("parent").isVisible());
        assertEquals("name", byName.get("parent").getDisplayProp());
        assertEquals(false, byName.get("level").isVisible());
    }
}
