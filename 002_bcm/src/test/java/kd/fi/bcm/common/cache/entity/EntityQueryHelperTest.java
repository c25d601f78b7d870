/*
 * Checks how entity change records are read for a model. Business changes are grouped by structure
 * id in sequence order, name changes come from each member's entries, and EntityChangeRecord pairs
 * the two lists. Rows are written to the tables by SQL or stored as entities for model M1, and a
 * second model M2 is present so filtering by model is tested.
 */
package kd.fi.bcm.common.cache.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.fi.bcm.common.StandIn;

class EntityQueryHelperTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        // Two models exist so the records of M2 can be shown to be left out.
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_model", "id", 2L, "number", "M2");
    }

    @Test
    void bizRecordsAreGroupedByStructureInEntryOrderForTheModelOnly() {
        DBRoute route = DBRoute.of("bcm");
        // Structures 501 and 502 belong to model 1, and 503 belongs to model 2.
        DB.execute(route, "insert into t_bcm_structofent (fid, fmodelid) values (501, 1), (502, 1), (503, 2)");
        // For structure 501 the seq 2 row is inserted before seq 1, so the expected "in" then
        // "out" order must come from sorting by seq, not from insertion order.
        DB.execute(route, "insert into t_bcm_entitybizrecord (fid, fseq, fentityid, fchangetype, feffdate) values "
                + "(501, 2, 11, 'out', '2024-07-01'), (501, 1, 11, 'in', '2023-01-01'), (502, 1, 12, 'in', '2024-01-01'), (503, 1, 13, 'in', '2024-01-01')");
        Map<Long, List<EntityBizRecord>> records = EntityQueryHelper.queryBizChangeRecord("M1");
        // Only 501 and 502 come back, because 503 belongs to M2.
        assertEquals(2, records.size());
        assertEquals(Arrays.asList("in", "out"), Arrays.asList(records.get(501L).get(0).getChangType(), records.get(501L).get(1).getChangType()));
        // getId on a business record is the entity id (12), not the structure id.
        assertEquals(Long.valueOf(12L), records.get(502L).get(0).getId());
    }

    @Test
    void nameRecordsSkipMembersWithoutEntriesAndFallBackToTheirOwnKind() {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        DynamicObject entry = new DynamicObject("namechangerds");
        entry.set("id", 71L);
        entry.set("seq", 1);
        entry.set("namerds", "Old name");
        entry.set("simplenamerds", "Old");
        entries.add(entry);
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "model", model, "namechangerds", entries);
        // Member B has an empty entry collection and is expected to be absent from the result map.
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "model", model, "namechangerds", new DynamicObjectCollection());

        Map<Long, List<EntityNameRecord>> records = EntityQueryHelper.queryNameChangeRecord("M1");
        assertEquals(1, records.size());
        EntityNameRecord record = records.get(11L).get(0);
        assertEquals("Old name", record.getName());

        // A language with no stored text falls back to the name and simple name it was built with.
        RequestContext.get().setLang(Lang.en_US);
        EntityNameRecord noSimple = new EntityNameRecord(99L, "Name", "Short", null, null);
        RequestContext.get().setLang(Lang.zh_CN);
        // The language changes between building the record and reading it back, and the getters
        // are expected to return the constructor's texts either way.
        assertEquals("Short", noSimple.getSimpleName());
        assertEquals("Name", noSimple.getName());
    }

    @Test
    void changeRecordVisitsEveryPairOfBizAndNameRecords() {
        List<EntityBizRecord> biz = Arrays.asList(new EntityBizRecord(1L, "in", null, null), new EntityBizRecord(1L, "out", null, null));
        List<EntityNameRecord> names = Arrays.asList(new EntityNameRecord(5L, "a", "a", null, null));
        List<String> seen = new ArrayList<>();
        // Each business record is paired with each name record, 2 × 1 = 2 visits, giving "in5" and
        // "out5" in business record order.
        new EntityChangeRecord(1L, biz, names).recordForEach(p -> seen.add(p.p1.getChangType() + p.p2.getId()));
        assertEquals(Arrays.asList("in5", "out5"), seen);
        // With no name records there are no pairs, so the callback never runs.
        new EntityChangeRecord(1L, biz, new ArrayList<>()).recordForEach(p -> seen.add("none"));
        assertFalse(seen.contains("none"));
    }
}
