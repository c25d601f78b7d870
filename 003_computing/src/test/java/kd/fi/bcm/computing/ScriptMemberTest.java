/*
 * Tests ScriptMember on the ScriptFixture entity tree: which node class create returns for a
 * dimension, navigation up and down the tree, relation checks against ancestors, and reading
 * built-in and custom properties. member() looks up through the Entity dimension by long number.
 * numbers() prints an array through each member's toString, which gives the member's number.
 */
package kd.fi.bcm.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.member.ScriptMemberAccountNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberICNode;

class ScriptMemberTest {

    private ScriptDimension entity;

    @BeforeEach
    void setUp() {
        ScriptFixture.setUp(new HashMap<>());
        entity = ScriptFixture.dimension("Entity");
    }

    private ScriptMember member(String longNumber) {
        return (ScriptMember) entity.__getUndefinedElement(longNumber);
    }

    private static String numbers(ScriptMember[] members) {
        return Arrays.toString(members);
    }

    @Test
    void createPicksTheNodeOfTheDimension() {
        // Entity, InternalCompany and Account each get their own node class. A dimension without
        // one, here Channel, gets a plain ScriptMember.
        assertInstanceOf(ScriptMemberEntityNode.class, ScriptMember.create("A", entity, 11L));
        assertInstanceOf(ScriptMemberICNode.class, ScriptMember.create("IC_A", ScriptFixture.dimension("InternalCompany"), 22L));
        assertInstanceOf(ScriptMemberAccountNode.class, ScriptMember.create("1001", ScriptFixture.dimension("Account"), 1L));
        assertEquals(ScriptMember.class, ScriptMember.create("X", ScriptFixture.dimension("Channel"), 1L).getClass());
    }

    @Test
    void treeNavigationGivesMembersOfTheSameDimension() {
        ScriptMember group = member("Group");
        // children gives direct children only, and base gives leaves at any depth. hierarchy is
        // the member plus all its descendants, and descendant is the same without the member.
        assertEquals("[A, B]", numbers(group.children()));
        assertEquals("[A, B1, B2]", numbers(group.base()));
        assertEquals("[Group, A, B, B1, B2]", numbers(group.hierarchy()));
        assertEquals("[A, B, B1, B2]", numbers(group.descendant()));
        // For the leaf A, children() yields A itself.
        assertEquals("[A]", numbers(member("Group!A").children()));
        assertEquals("B", member("Group!B!B1").parent().getNumber());
        // The root has no parent.
        assertNull(group.parent());
    }

    @Test
    void relationTestsReadTheAncestors() {
        ScriptMember b1 = member("Group!B!B1");
        // Numbers are matched without regard to case: B1's parent B matches "b".
        assertTrue(b1.isChild("b"));
        assertFalse(b1.isChild("Group"));
        assertTrue(b1.isDescendant("Group"));
        // B1 is in the hierarchy of B, given here by long number, and in its own. It is not in A's
        // hierarchy, because A is not on its path to the root.
        assertTrue(b1.isHierarchy("Group!B"));
        assertTrue(b1.isHierarchy("B1"));
        assertFalse(b1.isHierarchy("A"));
        // isBase also takes a member object, or no argument at all.
        assertTrue(b1.isBase(member("Group")));
        assertTrue(b1.isBase());
        // A blank number and a long number that does not exist both fail, with different exception
        // types.
        assertThrows(RuntimeException.class, () -> b1.isChild(" "));
        assertThrows(ScriptAnalyzeException.class, () -> b1.isHierarchy("Group!Nobody"));
        // equals accepts a plain string and ignores case. scriptCompareTo gives 0 for the same
        // member looked up again.
        assertTrue(b1.equals("b1"));
        assertEquals(0, b1.scriptCompareTo(member("Group!B!B1")));
    }

    @Test
    void propertiesAndCustomPropertiesAreRead() {
        // Region is a defined property of the Entity dimension, stored in the member column
        // dpropertyid1, and North is one of its values.
        StandIn.row("bcm_definedproperty", "id", 61L, "number", "Region", "name", "Region", "propertyn", "dpropertyid1", "dimension", ScriptFixture.entityDim);
        StandIn.row("bcm_definedpropertyvalue", "id", 71L, "number", "North", "name", "North area", "model", ScriptFixture.model, "dimension", ScriptFixture.entityDim);
        // Member C sits under Group with storagetype 2 and datatype 3, and its dpropertyid1 points
        // at North.
        StandIn.row("bcm_entitymembertree", "id", 15L, "number", "C", "name", "C name", "longnumber", "Group!C", "storagetype", "2", "datatype", 3,
                "parent", kd.bos.orm.impl.MemoryStore.get("bcm_entitymembertree", 10L), "model", ScriptFixture.model, "dimension", ScriptFixture.entityDim,
                "dpropertyid1", kd.bos.orm.impl.MemoryStore.get("bcm_definedpropertyvalue", 71L));
        ScriptMember c = member("Group!C");
        assertEquals("C name", c.__getUndefinedProperty("name"));
        // storagetype 2 is read as SHARE, and datatype comes back as the stored number.
        assertEquals("SHARE", c.__getUndefinedProperty("storageType"));
        assertEquals(3, c.__getUndefinedProperty("dataType"));
        // Reading the property by name gives the value's number. property() gives the value as an
        // object, and properties() maps each property name to number:name.
        assertEquals("North", c.__getUndefinedProperty("Region"));
        assertEquals("North", c.property("Region").__getUndefinedProperty("number"));
        assertEquals("North:North area", c.properties().get("Region"));
        // A has no Region value, so property gives null and properties gives null rather than an
        // empty map.
        assertNull(member("Group!A").property("Region"));
        assertNull(member("Group!A").properties());
        // On the dimension, properties lists each defined property as number:name, and within
        // returns the members that hold the given value.
        assertEquals("[Region:Region]", Arrays.toString(entity.properties()));
        assertEquals("[C]", Arrays.toString(entity.within("Region", "North")));
    }
}
