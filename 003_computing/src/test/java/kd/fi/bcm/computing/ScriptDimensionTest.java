/*
 * Tests ScriptDimension over the entity tree of model M1 built by ScriptFixture: member lookup by
 * long number and its cache, scope filters, tree relation checks, aggregation into the cube
 * connection, and valid-member checks driven by entity business change records. setUp rebuilds the
 * fixture with an empty scope before each test, so every test starts from the same rows and a new
 * Entity dimension. The last test replaces the computing context with one that has a year and a
 * period.
 */
package kd.fi.bcm.computing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.WrappedException;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;

class ScriptDimensionTest {

    private ScriptDimension entity;

    @BeforeEach
    void setUp() {
        // An empty scope has no year or period, so the entity nodes apply no date filter to valid
        // members.
        ScriptFixture.setUp(new HashMap<>());
        entity = ScriptFixture.dimension("Entity");
    }

    @Test
    void membersAreFoundByLongNumberAndCached() {
        assertEquals("Entity", entity.__getUndefinedProperty("number"));
        // Calling the dimension like a function with a long number returns the typed entity node.
        // Its toString gives the short number, and getMap keeps this first lookup as its one
        // entry.
        Object byLong = entity.call(null, null, null, new Object[]{"Group!B!B1"});
        assertInstanceOf(ScriptMemberEntityNode.class, byLong);
        assertEquals("B1", byLong.toString());
        assertEquals("Group!B!B1", ((ScriptMember) byLong).__getUndefinedProperty("longNumber"));
        assertEquals(1, entity.getMap().size());
        // members lists every member of the dimension in tree order, root first.
        assertEquals("[Group, A, B, B1, B2]", Arrays.toString((Object[]) entity.__getUndefinedProperty("members")));
        // "!A" is relative to the dimension: Entity!A is no long number of M1.
        ScriptAnalyzeException missing = assertThrows(ScriptAnalyzeException.class, () -> entity.__getUndefinedElement("!Z"));
        // The message carries the dimension number joined to the relative path.
        assertTrue(missing.getMessage().contains("Entity!Z"));
        // An unknown property name is rejected rather than read as null.
        assertThrows(UnsupportedOperationException.class, () -> entity.__getUndefinedProperty("Nobody"));
    }

    @Test
    void scopesKeepTheGivenMembers() {
        // in trims each string and drops empty ones, so the three arguments give the two values A
        // and B.
        ScopeInfo scope = entity.in(" A ", "", "B");
        assertEquals(Arrays.asList("A", "B"), scope.getFilters().get(0).getValues());
        // Numbers are written without trailing zeros: 1.00 becomes 1, and 2.5 stays 2.5.
        assertEquals(Arrays.asList("1", "2.5"), entity.in(new Object[]{new BigDecimal("1.00"), new BigDecimal("2.5")}).getFilters().get(0).getValues());
        // A null array, like and greaterThan all fail on the entity dimension, wrapped for the
        // script engine. Extension fields accept like and greaterThan (see
        // ScriptExtDimensionNodeTest).
        assertThrows(WrappedException.class, () -> entity.In((String[]) null));
        assertThrows(WrappedException.class, () -> entity.like("A%"));
        assertThrows(WrappedException.class, () -> entity.greaterThan("1"));
    }

    @Test
    void relationsFollowTheMemberTree() {
        assertTrue(entity.hasMember("B2"));
        assertFalse(entity.hasMember("C"));
        // isChild holds only for direct children. B1 sits two levels under Group, so it is a
        // descendant but not a child.
        assertTrue(entity.isChild("B", "Group"));
        assertFalse(entity.isChild("B1", "Group"));
        assertTrue(entity.isDescendant("B1", "Group"));
        // isHierarchy counts the member itself. A and B are siblings, so neither lies in the
        // other's hierarchy.
        assertTrue(entity.isHierarchy("Group", "Group"));
        assertFalse(entity.isHierarchy("A", "B"));
        // isBase needs a leaf under the given member: B1 is a leaf, while B has children.
        assertTrue(entity.isBase("B1", "Group"));
        assertFalse(entity.isBase("B", "Group"));
        assertThrows(WrappedException.class, () -> entity.isChild("A", "Nobody"));
        // Valid-member checks are refused on the InternalCompany dimension.
        assertThrows(RuntimeException.class, () -> ScriptFixture.dimension("InternalCompany").isValidChild("IC_A", "ICEntity"));
    }

    @Test
    void aggregationAddsChildrenUpTheTreeWithinTheScope() {
        // There are two key dimensions, Entity and Account, and one value column, fmoney. Of the
        // four base cells, three are on account 1001.
        CellSet cells = new CellSet(new String[]{"Entity", "Account"}, new String[]{"fmoney"});
        cells.set(new String[]{"A", "1001"}, "fmoney", new BigDecimal("100"));
        cells.set(new String[]{"B1", "1001"}, "fmoney", new BigDecimal("30"));
        cells.set(new String[]{"B2", "1001"}, "fmoney", new BigDecimal("5"));
        cells.set(new String[]{"A", "1002"}, "fmoney", new BigDecimal("7"));
        ScriptFixture.connection.save(new SaveCommandInfo(), cells);

        // The scope keeps only account 1001, so the 1002 cell on A is never rolled up.
        ScopeInfo onlyAccount1001 = new ScopeInfo(Arrays.asList(ScriptFixture.dimension("Account").In("1001").getFilters().get(0)));
        // Rolling up Entity gives B = B1 30 minus B2 5 = 25, then Group = A 100 + B 25 = 125.
        entity.agg(onlyAccount1001, "Entity");
        CellSet after = ScriptFixture.connection.query(new String[]{"fmoney"}, new java.util.ArrayList<>());
        Map<String, Object> values = after.getMembers().stream().collect(Collectors.toMap(m -> String.join("/", m), m -> after.get(m, "fmoney")));
        // B2 aggregates negatively.
        assertEquals(new BigDecimal("25"), values.get("B/1001"));
        assertEquals(new BigDecimal("125"), values.get("Group/1001"));
        // There is no Group/1002 cell, because account 1002 was outside the scope.
        assertFalse(values.containsKey("Group/1002"));
    }

    @Test
    void validMembersFollowTheBusinessChangesOfThePeriod() {
        // These rows add year FY2024 (id 31) and period M06 (id 41) of model 1. The entity node
        // uses the last day of this period as its date.
        StandIn.row("bcm_fymembertree", "id", 31L, "number", "FY2024", "model", 1L);
        StandIn.row("bcm_periodmembertree", "id", 41L, "number", "M06", "model", 1L);
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("bcm"), "insert into t_bcm_structofent (fid, fmodelid) values (13, 1), (14, 1)");
        // Business change records are keyed by entity id. B1 (13) has a record that ends in March,
        // before the period's last day. B2 (14) has one that starts in June with no end. B has no
        // records.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("bcm"), "insert into t_bcm_entitybizrecord (fid, fseq, fentityid, fchangetype, feffdate, fexpdate) values "
                + "(13, 1, 13, 'in', '2024-01-01', '2024-03-31'), (14, 1, 14, 'in', '2024-06-01', null)");
        Map<String, Pair<Long, String>> scope = new HashMap<>();
        scope.put("Year", Pair.onePair(31L, "FY2024"));
        scope.put("Period", Pair.onePair(41L, "M06"));
        // The outline gets a new computing context after setUp. The entity dimension created in
        // setUp still sees it, since the scope is read from the outline on each valid-member call.
        ScriptFixture.outline.setComputingContext(new ComputingContext(ScriptFixture.connection, ScriptFixture.outline, scope));
        // B1's only record ended before the period's last day, so B1 is not a valid base. B2's
        // open-ended record covers that day.
        assertFalse(entity.isValidBase("B1", "Group"));
        assertTrue(entity.isValidBase("B2", "Group"));
        // B has no records, so it counts as valid at any date.
        assertTrue(entity.isValidDescendant("B", "Group"));
        // Under the same date, B's valid children keep only B2.
        assertArrayEquals(new String[]{"B2"}, Arrays.stream(((ScriptMemberEntityNode) entity.__getUndefinedElement("Group!B")).validChildren()).map(ScriptMember::getNumber).toArray());
    }
}
