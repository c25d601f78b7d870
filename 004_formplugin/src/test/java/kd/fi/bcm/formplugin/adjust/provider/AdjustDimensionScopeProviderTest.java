/*
 * Checks which entity members the manual dimension scope filter lets through for an adjustment
 * whose entity is the merge node Group. The model gets an Entity dimension and an org tree: Group
 * with A and B, a second A under Group with storage type "2", and C outside Group. It also gets
 * two processes. entities() builds the adjustment, asks the provider for a QFilter and returns the
 * sorted long numbers of the members it matches.
 */
package kd.fi.bcm.formplugin.adjust.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.StandIn;

class AdjustDimensionScopeProviderTest {

    @BeforeEach
    void model() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 999L);
        StandIn.row("bcm_dimension", "id", 501L, "number", "Entity", "shortnumber", "E", "fieldmapped", "entity",
                "membermodel", "bcm_entitymembertree", "issysdimension", true, "dseq", 1, "model", MemoryStore.get("bcm_model", 1L));
        // Member 43 has storagetype "2" and long number Group!A2, and it shows up only when the
        // share flag is true. Member 44 is a root outside the Group subtree and is never expected.
        org(40, "Group", "Group", 0L, "1");
        org(41, "A", "Group!A", 40L, "1");
        org(42, "B", "Group!B", 40L, "1");
        org(43, "A", "Group!A2", 40L, "2");
        org(44, "C", "Other!C", 0L, "1");
        StandIn.row("bcm_processmembertree", "id", 71L, "number", "EIRpt", "model", MemoryStore.get("bcm_model", 1L));
        StandIn.row("bcm_processmembertree", "id", 72L, "number", "ERAdj", "model", MemoryStore.get("bcm_model", 1L));
    }

    /**
     * isleaf is true for any member with a parent, so only the roots 40 and 44 are non-leaf.
     */
    private static void org(long id, String number, String longNumber, long parent, String storageType) {
        StandIn.row("bcm_entitymembertree", "id", id, "number", number, "name", number, "longnumber", longNumber,
                "parent", parent, "storagetype", storageType, "isexchangerate", "0", "isleaf", parent != 0L,
                "model", MemoryStore.get("bcm_model", 1L));
    }

    /**
     * The adjustment is always id 900 with entity Group (40); only the process and the dimension
     * id vary between calls.
     */
    private static List<String> entities(long process, long dimId, boolean share) {
        DynamicObject adjust = StandIn.row("bcm_rptadjust", "id", 900L, "number", "ADJ-1", "entity", MemoryStore.get("bcm_entitymembertree", 40L),
                "process", MemoryStore.get("bcm_processmembertree", process));
        QFilter filter = AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(new AdjustOperationContext(1L, 0L, 0L, 0L),
                new AdjustModel(adjust), dimId, true, share, null);
        // Sorting makes the asserted string independent of the order in which the query returns
        // rows.
        return QueryServiceHelper.query("bcm_entitymembertree", "longnumber", filter.toArray()).stream()
                .map(row -> row.getString("longnumber")).sorted().collect(Collectors.toList());
    }

    @Test
    void aRelatedProcessOffersTheMembersBelowTheMergeNode() {
        // With process ERAdj (72), the filter offers the children of Group. The share flag false
        // leaves out member 43, and true adds Group!A2.
        assertEquals("[Group!A, Group!B]", entities(72L, 501L, false).toString());
        assertEquals("[Group!A, Group!A2, Group!B]", entities(72L, 501L, true).toString());
    }

    /** On a model not the user's, a member in a permission class the user is not granted stays out. */
    @Test
    void aMemberTheUserMayNotSeeStaysOutOfTheScope() {
        // Member 42 (Group!B) is put in permission class 901, and this test seeds no grant for
        // that class, so B drops out and only A remains.
        StandIn.row("bcm_permclass_entity", "model", 1L, "entityname", "bcm_entitymembertree", "entityid", 42L, "permclass", 901L);
        assertEquals("[Group!A]", entities(72L, 501L, false).toString());
    }

    @Test
    void anotherProcessOffersOnlyTheMergeNodeAndAnUnknownDimensionNothing() {
        // Process EIRpt (71) yields Group itself. Dimension id 999 has no dimension row, and the
        // filter matches nothing.
        assertEquals("[Group]", entities(71L, 501L, false).toString());
        assertEquals("[]", entities(71L, 999L, false).toString());
    }
}
