/*
 * Checks MembBaseItem, which expands a member plus a numeric range code into the set of matching
 * members of the entity tree built by the script fixture. The same scope can also be applied as an
 * id test with isMatched, or turned into query filters for the store.
 */
package kd.fi.bcm.business.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.computing.ScriptFixture;

/**
 * Entity tree of M1: Group > (A, B > (B1, B2)).
 */
class MembBaseItemTest {

    @BeforeEach
    void setUp() {
        ScriptFixture.setUp(Collections.emptyMap());
    }

    /**
     * Builds an item with no longnumber and collects the matched numbers into a TreeSet, so the
     * asserted string is sorted.
     */
    private static Set<String> match(long id, String number, int range) {
        return new TreeSet<>(new MembBaseItem("bcm_entitymembertree", id, null, number, range, false, 1L).matchItem4UnmodifiableSet());
    }

    @Test
    void theNineRangesMatchTheirMembers() {
        // Traced on this tree: 10 gives the member alone, 20 its children, 30 the member and its
        // children, 40 all descendants, and 50 the member and all descendants.
        assertEquals("[B]", match(12L, "B", 10).toString());
        assertEquals("[B1, B2]", match(12L, "B", 20).toString());
        assertEquals("[B, B1, B2]", match(12L, "B", 30).toString());
        assertEquals("[A, B, B1, B2]", match(10L, "Group", 40).toString());
        assertEquals("[A, B, B1, B2, Group]", match(10L, "Group", 50).toString());
        // Continued: 60 gives the siblings, 70 the siblings and the member, 90 only the leaf
        // descendants (A, B1, B2), and 110 the non-leaf nodes of the subtree (Group, B).
        assertEquals("[A]", match(12L, "B", 60).toString());
        assertEquals("[A, B]", match(12L, "B", 70).toString());
        assertEquals("[A, B1, B2]", match(10L, "Group", 90).toString());
        assertEquals("[B, Group]", match(10L, "Group", 110).toString());
    }

    @Test
    void aMemberIsMatchedByNumberWithinTheScope() {
        // With a longnumber and a null number, getNumber takes the part after the last '!', so
        // "Group!B" gives B.
        MembBaseItem item = new MembBaseItem("bcm_entitymembertree", 12L, "Group!B", null, 50, false, 1L);
        assertEquals("B", item.getNumber());
        // Range 50 on B admits ids in B's subtree. Id 11 lies outside it, and 99 is no member at
        // all.
        assertTrue(item.isMatched(13L));
        assertFalse(item.isMatched(11L));
        assertFalse(item.isMatched(99L));
    }

    @Test
    void scopeFiltersSelectTheSameMembersFromTheStore() {
        MembBaseItem brothers = new MembBaseItem("bcm_entitymembertree", 12L, "Group!B", "B", 60, false, 1L);
        Set<String> numbers = new TreeSet<>();
        // buildFilterByScope turns the same range into query filters. Querying the store for B's
        // siblings (60) must give A, the same result as matching in memory.
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "number", brothers.buildFilterByScope().toArray())
                .forEach(row -> numbers.add(row.getString("number")));
        assertEquals("[A]", numbers.toString());
    }
}
