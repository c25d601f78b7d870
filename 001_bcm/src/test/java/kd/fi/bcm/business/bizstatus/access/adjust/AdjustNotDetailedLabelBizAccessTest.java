/*
 * Tests which cells AdjustNotDetailedLabelBizAccess.queryStatus stops. Each stopped cell is keyed
 * by its cross members' numbers joined together, with the value 1. A cell is stopped for a
 * non-leaf entity, a label-type process member, or an entity marked for exchange rates. Each test
 * registers its cross rows on a fresh query before calling queryStatus.
 */
package kd.fi.bcm.business.bizstatus.access.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.computing.ScriptFixture;

/**
 * Entity tree of M1: Group > (A, B > (B1, B2)); cells cross Entity and Process.
 */
class AdjustNotDetailedLabelBizAccessTest {

    private QueryStatusCommandInfo query;

    @BeforeEach
    void setUp() {
        // Builds the M1 scene described above, with no extra entries.
        ScriptFixture.setUp(Collections.emptyMap());
        query = new QueryStatusCommandInfo("M1");
        // Entity comes first, so a cell's key is the entity number followed by the process number.
        query.setCrossDimensions(Arrays.asList("Entity", "Process"));
    }

    /**
     * Adds one cross row per entity, each paired with IRpt, then queries the cells collected so
     * far.
     */
    private Map<String, Integer> check(String... entities) {
        for (String entity : entities) {
            query.addCrossMembers(Arrays.asList(entity, "IRpt"));
        }
        return new AdjustNotDetailedLabelBizAccess(new BizStatusContext(query)).queryStatus();
    }

    @Test
    void cellsOfNonLeafEntitiesAreStopped() {
        // Only B has children, so only "BIRpt" is stopped; the leaves A and B1 pass.
        assertEquals("{BIRpt=1}", check("A", "B", "B1").toString());
    }

    @Test
    void labelMembersAndExchangeRateEntitiesAreStopped() {
        // Marks B1 (id 13) as an exchange rate entity and stores the row again so that the query
        // sees the change.
        DynamicObject b1 = MemoryStore.get("bcm_entitymembertree", 13L);
        b1.set("isexchangerate", true);
        MemoryStore.put("bcm_entitymembertree", b1);
        // A process member with storage type "4".
        ScriptFixture.member("bcm_processmembertree", 31L, "Label", null, "Label", "storagetype", "4");
        query.addCrossMembers(Arrays.asList("A", "Label"));
        // A × Label is stopped for the label member, and B1 × IRpt for the exchange rate flag. A ×
        // IRpt passes.
        assertEquals("{ALabel=1, B1IRpt=1}", check("A", "B1").toString());
    }

    @Test
    void aFixedNonLeafEntityStopsEveryCell() {
        // Group is fixed instead of crossed, so Process alone forms the keys.
        query.addFixDimension("Entity", "Group");
        query.setCrossDimensions(Collections.singletonList("Process"));
        query.addCrossMembers(Collections.singletonList("IRpt"));
        query.addCrossMembers(Collections.singletonList("ERpt"));
        // The fixed non-leaf Group stops both process cells.
        assertEquals("{IRpt=1, ERpt=1}", new AdjustNotDetailedLabelBizAccess(new BizStatusContext(query)).queryStatus().toString());
    }
}
