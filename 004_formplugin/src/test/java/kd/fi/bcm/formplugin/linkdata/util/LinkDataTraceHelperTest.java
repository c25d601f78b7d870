/*
 * Checks that getNoPermMap takes a model id and a list of cells, each a map of dimension number to
 * member number plus a cellValue, and returns, for every dimension named in the cells, the set of
 * members caught by its permission check.
 */
package kd.fi.bcm.formplugin.linkdata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.StandIn;

class LinkDataTraceHelperTest {

    /**
     * Builds one cell with an entity, an account and a value; cellValue is not a dimension and
     * never shows up as a key.
     */
    private static Map<String, Object> cell(String entity, String account, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put("Entity", entity);
        map.put("Account", account);
        map.put("cellValue", value);
        return map;
    }

    @Test
    void eachDimensionOfTheCellsIsCheckedForMembersWithoutPermission() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "membermodel", "bcm_entitymembertree", "model", 1L);
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "E01", "model", 1L, "dimension", 5L);
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "E02", "model", 1L, "dimension", 5L);
        // Only E02 (id 12) has a permission-class row.
        StandIn.row("bcm_permclass_entity", "model", 1L, "entityname", "bcm_entitymembertree", "entityid", 12L, "permclass", 900L);
        // Account has no membermodel and no members seeded, yet it still appears as a key.
        StandIn.row("bcm_dimension", "id", 6L, "number", "Account", "model", 1L);
        Map<String, Set<String>> noPerm = LinkDataTraceHelper.getNoPermMap(1L,
                Arrays.asList(cell("E01", "A100", 5), cell("E02", "A100", 7)));
        assertEquals(new HashSet<>(Arrays.asList("Entity", "Account")), noPerm.keySet());
        // E01, which has no permission-class row, is left out.
        assertEquals(new HashSet<>(Arrays.asList("E02")), noPerm.get("Entity"));
    }
}
