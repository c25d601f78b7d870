/*
 * Checks how the InternalCompany dimension answers member relations when the scope asks for no IC
 * versioning. Members are looked up by their path from the root, joined by "!", and their
 * children, hierarchy, parent and relation tests must follow the plain tree ICTotal > ICEntity >
 * IC_A, IC_B. The dimension is rebuilt before each test, so a scope changed in one test does not
 * reach the next.
 */
package kd.fi.bcm.computing.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptFixture;
import kd.fi.bcm.computing.ScriptMember;

class ScriptMemberICNodeTest {

    /**
     * The InternalCompany dimension of the fixture, rebuilt by setUp before every test.
     */
    private ScriptDimension ic;

    @BeforeEach
    void setUp() {
        // No scenario, year and period in the scope: IC versioning is not asked for.
        ScriptFixture.setUp(new HashMap<>());
        ic = ScriptFixture.dimension("InternalCompany");
    }

    @Test
    void withoutVersioningTheIcTreeIsUsed() {
        ScriptMember icEntity = (ScriptMember) ic.__getUndefinedElement("ICTotal!ICEntity");
        assertEquals("[IC_A, IC_B]", Arrays.toString(icEntity.children()));
        // The hierarchy starts with the member itself and then lists its two children.
        assertEquals("[ICEntity, IC_A, IC_B]", Arrays.toString(icEntity.hierarchy()));
        assertEquals("ICTotal", icEntity.parent().getNumber());
        ScriptMember icA = (ScriptMember) ic.__getUndefinedElement("ICTotal!ICEntity!IC_A");
        assertEquals("ICEntity", icA.parent().getNumber());
        // The relation tests go through the dimension: the argument is the parent.
        assertTrue(icA.isChild("ICEntity"));
        assertTrue(icA.isDescendant("ICTotal"));
        assertTrue(icA.isHierarchy("IC_A"));
        // The relation runs one way: ICEntity is not a child of its own child IC_A.
        assertFalse(icEntity.isChild("IC_A"));
    }

    @Test
    void aScopeWithoutScenarioDoesNotAskForTheVersion() {
        Map<String, Pair<Long, String>> scope = new HashMap<>();
        scope.put("Year", Pair.onePair(31L, "FY2024"));
        // Only Year is put into the shared scope; with no Scenario the dimension must still answer
        // from the plain tree.
        ic.getOutline().getComputingContext().getScopeItems().putAll(scope);
        assertTrue(ic.isHierarchy("IC_A", "ICTotal"));
        // A member counts as part of its own hierarchy.
        assertTrue(ic.isHierarchy("ICTotal", "ICTotal"));
    }
}
