package kd.fi.bcm.computing.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.Outline;

class ScriptMemberICNodeTest {

    private ScriptDimension ic;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject total = StandIn.row("bcm_icmembertree", "id", 20L, "number", "ICTotal", "longnumber", "ICTotal", "model", model);
        DynamicObject icEntity = StandIn.row("bcm_icmembertree", "id", 21L, "number", "ICEntity", "longnumber", "ICTotal!ICEntity", "parent", total, "model", model);
        StandIn.row("bcm_icmembertree", "id", 22L, "number", "IC_A", "longnumber", "ICTotal!ICEntity!IC_A", "parent", icEntity, "model", model);
        OlapConnection connection = new OlapConnection("M1");
        Outline outline = new Outline(connection);
        // No scenario, year and period in the scope: IC versioning is not asked for.
        outline.setComputingContext(new ComputingContext(connection, outline, new HashMap<>()));
        ic = ScriptDimension.create("InternalCompany", connection, outline);
    }

    @Test
    void withoutVersioningTheIcTreeIsUsed() {
        ScriptMember icEntity = (ScriptMember) ic.__getUndefinedElement("ICTotal!ICEntity");
        assertEquals("[IC_A]", Arrays.toString(icEntity.children()));
        assertEquals("[ICEntity, IC_A]", Arrays.toString(icEntity.hierarchy()));
        assertEquals("ICTotal", icEntity.parent().getNumber());
        ScriptMember icA = (ScriptMember) ic.__getUndefinedElement("ICTotal!ICEntity!IC_A");
        assertEquals("ICEntity", icA.parent().getNumber());
        // The relation tests go through the dimension: the argument is the parent.
        assertTrue(icA.isChild("ICEntity"));
        assertTrue(icA.isDescendant("ICTotal"));
        assertTrue(icA.isHierarchy("IC_A"));
        assertFalse(icEntity.isChild("IC_A"));
    }

    @Test
    void aScopeWithoutScenarioDoesNotAskForTheVersion() {
        Map<String, Pair<Long, String>> scope = new HashMap<>();
        scope.put("Year", Pair.onePair(31L, "FY2024"));
        ic.getOutline().getComputingContext().getScopeItems().putAll(scope);
        assertTrue(ic.isHierarchy("IC_A", "ICTotal"));
        assertTrue(ic.isHierarchy("ICTotal", "ICTotal"));
    }
}
