/*
 * Runs the query helpers of AdjustQueryServiceHelper against a small seeded model: the org tree
 * Group with children A and B, the processes EIRpt and ERAdj, and version scenario 11, year 21,
 * period 31. The helpers seed rows by id and link them through ref lookups, so a row must exist
 * before any row that refers to it, and setUp keeps that order. The tests cover export collection,
 * grouping adjustments by the org they belong to, and loading rows in every load type.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

class AdjustQueryServiceHelperTest {

    /**
     * Reads back a row seeded earlier, which is why referenced rows have to be seeded first.
     */
    private static DynamicObject ref(String entity, long id) {
        return MemoryStore.get(entity, id);
    }

    /**
     * parent is stored as a raw id, with 0 for a root; the long number joins ancestors with "!",
     * as in Group!A.
     */
    private static void member(String entity, long id, String number, String longNumber, long parent) {
        StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", longNumber, "storagetype", "1",
                "model", ref("bcm_model", 1L), "parent", parent);
    }

    /**
     * Every adjustment has sourcetype 0 and templatecatalog 0; org is the header entity and
     * process is its header process.
     */
    private static void adjust(long id, String number, long org, long process, String status) {
        StandIn.row("bcm_rptadjust", "id", id, "number", number, "model", ref("bcm_model", 1L), "entity", ref("bcm_entitymembertree", org),
                "process", ref("bcm_processmembertree", process), "status", status, "sourcetype", 0, "templatecatalog", 0L);
    }

    /**
     * Each data row carries the fixed version 11/21/31, group G1 and entry source 1; olaporg is
     * given as text, such as "A" or "Group_B".
     */
    private static void data(long id, long adjust, long org, long process, String olaporg) {
        StandIn.row("bcm_rptadjustdata", "id", id, "adjust", ref("bcm_rptadjust", adjust), "model", ref("bcm_model", 1L),
                "scenario", 11L, "year", 21L, "period", 31L, "isdefaultcurrency", "1", "entrysource", 1,
                "entity", ref("bcm_entitymembertree", org), "process", ref("bcm_processmembertree", process), "olaporg", olaporg,
                "showseq", 1, "groupnum", "G1", "dseq", "1");
    }

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 1L);
        StandIn.row("bcm_dimension", "id", 501L, "number", "Entity", "shortnumber", "E", "fieldmapped", "entity",
                "membermodel", "bcm_entitymembertree", "issysdimension", true, "dseq", 1, "model", ref("bcm_model", 1L));
        member("bcm_fymembertree", 21, "FY2024", "FY2024", 0);
        member("bcm_periodmembertree", 31, "M_M06", "M_M06", 0);
        member("bcm_processmembertree", 71, "EIRpt", "EIRpt", 0);
        member("bcm_processmembertree", 72, "ERAdj", "ERAdj", 0);
        member("bcm_entitymembertree", 40, "Group", "Group", 0);
        member("bcm_entitymembertree", 41, "A", "Group!A", 40);
        member("bcm_entitymembertree", 42, "B", "Group!B", 40);
        // ADJ-001 has header A, a row at A, process EIRpt and status D. ADJ-002 has header Group,
        // process ERAdj and status A, but its only row is at B.
        adjust(100, "ADJ-001", 41, 71, "D");
        data(1001, 100, 41, 71, "A");
        adjust(200, "ADJ-002", 40, 72, "A");
        data(2001, 200, 42, 72, "Group_B");
    }

    @Test
    void queryDataForExportCollectsTheAdjustmentsOfTheOrgRange() {
        // The range holds the single org Group (id 40) with range 50; the param asks for
        // FY2024/M_M06 with statuses A and D.
        QueryOrgRange range = new QueryOrgRange(false, Collections.singletonList(new Tuple<>(40L, "Group", 50)));
        QueryAdjustParam param = new QueryAdjustParam(1L, range, 11L, Collections.singletonList(Pair.onePair(21L, 31L)), false,
                new HashSet<>(Arrays.asList("A", "D")), Arrays.asList("number", "status"), Collections.emptyList(),
                Collections.singletonList("debit"), false);

        QueryAdjustResult result = AdjustQueryServiceHelper.queryDataForExport(param);

        // Results are keyed by the year and period numbers joined with "_", as in FY2024_M_M06.
        // Searching by org number finds ADJ-002 under Group even though its row is at B.
        assertTrue(result.isSuccess("FY2024_M_M06"));
        assertEquals(new HashSet<>(Arrays.asList(100L, 200L)), result.getAdjustPkSet());
        assertEquals("ADJ-001", result.search("FY2024_M_M06", "A").get(0).p1.getString("number"));
        assertEquals("ADJ-002", result.search("FY2024_M_M06", "Group").get(0).p1.getString("number"));
    }

    @Test
    void adjustmentsBelongToTheHeaderOrgForRelatedProcessesAndToTheRowOrgOtherwise() {
        Set<Long> orgs = new LinkedHashSet<>(Arrays.asList(40L, 41L, 42L));

        Map<Long, Set<Object>> byOrg = AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg(1L, 11L, 21L, 31L, orgs, null);

        // ADJ-002 uses ERAdj and is grouped under its header org 40, not its row org 42. For
        // ADJ-001 the header and row org are both A.
        assertEquals(Collections.singleton(100L), byOrg.get(41L));
        assertEquals(Collections.singleton(200L), byOrg.get(40L));
        // This query returns org numbers rather than ids: A and Group, matching the grouping
        // above.
        assertEquals(new HashSet<>(Arrays.asList("A", "Group")), AdjustQueryServiceHelper.queryAdjustExistOrgSet(1L, 11L, 21L, 31L, orgs, null));
        assertEquals(Collections.singleton(100L), AdjustQueryServiceHelper.queryAdjustIds(1L, 11L, 21L, 31L, Collections.singleton(41L),
                Collections.emptyList()));
        // The extra filter on entrysource = 2 matches no row, because every data row has
        // entrysource 1.
        assertTrue(AdjustQueryServiceHelper.queryAdjustIds(1L, 11L, 21L, 31L, Collections.singleton(41L),
                Collections.singletonList(new QFilter("entrysource", "=", 2))).isEmpty());
    }

    @Test
    void loadDataFromDBReadsRowsInEveryLoadType() {
        // Only ADJ-001 has status D, so each load type must return exactly that one row.
        QFilter[] audited = new QFilter("status", "=", "D").toArray();
        for (AdjustLoadTypeEnum type : AdjustLoadTypeEnum.values()) {
            List<IDynamicObjectModel> rows = AdjustQueryServiceHelper.loadDataFromDB(type, "bcm_rptadjust", "id,number", audited);
            assertEquals(1, rows.size(), type.name());
            assertEquals("ADJ-001", rows.get(0).getString("number"), type.name());
        }
        // loadSingle takes the model number, not its id, and returns the full row, so longnumber
        // can be read.
        DynamicObject org = AdjustQueryServiceHelper.loadSingle("M1", "bcm_entitymembertree", 42L);
        assertEquals("Group!B", org.getString("longnumber"));
    }
}
