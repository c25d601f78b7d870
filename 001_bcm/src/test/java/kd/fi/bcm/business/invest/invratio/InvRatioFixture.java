package kd.fi.bcm.business.invest.invratio;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

/**
 * A model with a merge org H over A and B, A as intercompany member, one elimination template T1,
 * a sheet template S1 (entry E1) in effect in FY2025 M01 and one, S2 (entry E2), expired before it.
 */
final class InvRatioFixture {

    /**
     * Shared by the tests in this package; each build() replaces them with fresh rows.
     */
    static DynamicObject h;
    static DynamicObject a;
    static DynamicObject b;
    static DynamicObject icA;

    private InvRatioFixture() {
    }

    static void build() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        h = StandIn.row("bcm_entitymembertree", "id", 10L, "number", "H", "model", model);
        a = StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "model", model, "parent", h);
        // Here B sits directly under H, unlike the chain H > A > B in the search helper tests.
        b = StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "model", model, "parent", h);
        icA = StandIn.row("bcm_icmembertree", "id", 21L, "number", "A", "model", model);
        StandIn.row("bcm_invrelationtype", "id", 31L, "number", "1", "name", "Direct", "catalog", "1", "model", 1L);
        StandIn.row("bcm_invelimtemplatebase", "id", 71L, "number", "T1", "model", 1L);
        StandIn.row("bcm_fymembertree", "id", 3L, "number", "FY2025", "model", model);
        StandIn.row("bcm_periodmembertree", "id", 4L, "number", "M01", "model", model);
        // Group 5 is what an imported sheet row reads back as its group.
        DynamicObject sheet = StandIn.row("bcm_papertemplate", "id", 81L, "number", "S1", "group", 5L, "model", 1L,
                "effectivedate", date(2025, 1));
        StandIn.row("bcm_invsheetttplentrys", "id", 91L, "number", "E1", "sheettemplate", sheet);
        // a version that expired before the period
        DynamicObject old = StandIn.row("bcm_papertemplate", "id", 82L, "number", "S2", "group", 6L, "model", 1L,
                "effectivedate", date(2024, 1), "expiringdate", date(2024, 12));
        // Its sheet expired before FY2025 M01, so "S2|E2@0" is reported as unknown on import.
        StandIn.row("bcm_invsheetttplentrys", "id", 92L, "number", "E2", "sheettemplate", old);
    }

    private static java.util.Date date(int year, int month) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // clear() zeroes the time fields so the dates hold only year, month and day; months are
        // zero-based, hence month - 1.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getTime();
    }
}
