/*
 * Tests the report list data plugin for extension data. Given a filter row with the model, the
 * chosen entities and one member each of scenario, year, period, currency, process and audit
 * trail, the plugin queries bcm_extenddata rows of extension model XM1 into a DataSet. setUp seeds
 * the dimensions, member trees, extension group, fields and three data rows. query() runs the
 * plugin and flattens the DataSet into a header of column aliases followed by sorted "entity
 * remark=amount" lines. The tests check the columns, the rows, the row count left in ThreadCache
 * under "amount", and the effect of a hidden grid column.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.common.StandIn;

/**
 * Model M1 (show number M1S), entity Group > (A, B); extension group EG1 with Amount (numext1) and
 * Remark (textext1); extension model XM1 of both fields; rows: A x=10, A y=7, B z=3.
 */
class ExtendDataRptListDataPluginTest {

    /**
     * Set in setUp before any member() call, because member() stores this row on every member it
     * creates.
     */
    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // The first test reads "amount" from ThreadCache, so a value left by an earlier test must
        // not be carried over.
        ThreadCache.clear();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1S");
        // Each pair is a dimension number and its fieldmapped column; the rows get ids 100 to 106
        // in this order.
        String[][] dims = {{"Entity", "entity"}, {"Process", "process"}, {"AuditTrail", "audittrail"}, {"Scenario", "scenario"},
                {"Year", "year"}, {"Period", "period"}, {"Currency", "currency"}};
        for (int i = 0; i < dims.length; i++) {
            StandIn.row("bcm_dimension", "id", 100L + i, "number", dims[i][0], "fieldmapped", dims[i][1], "model", model);
        }
        DynamicObject group = member("bcm_entitymembertree", 110L, "Group", null);
        member("bcm_entitymembertree", 111L, "A", group);
        member("bcm_entitymembertree", 112L, "B", group);
        // Each inner call creates the parent first, since member() reads the parent's long number;
        // IRpt sits under PRPT and EntityInput under ATTotal.
        member("bcm_processmembertree", 121L, "IRpt", member("bcm_processmembertree", 120L, "PRPT", null));
        member("bcm_audittrialmembertree", 131L, "EntityInput", member("bcm_audittrialmembertree", 130L, "ATTotal", null));
        member("bcm_scenemembertree", 140L, "S1", null);
        member("bcm_fymembertree", 141L, "FY2024", null);
        member("bcm_periodmembertree", 142L, "M01", null);
        member("bcm_currencymembertree", 143L, "CNY", null);
        // EG1 is the group row (parent 0). Amount and Remark sit under it (parent 150) and map to
        // numext1 and textext1, the columns query() reads back.
        DynamicObject eg = StandIn.row("bcm_structofextend", "id", 150L, "number", "EG1", "grouptype", "1", "isparticipmerge", true, "model", 1L, "parent", 0L);
        DynamicObject amount = StandIn.row("bcm_structofextend", "id", 151L, "number", "Amount", "name", "Amount", "fieldmapped", "numext1", "model", 1L, "parent", 150L);
        DynamicObject remark = StandIn.row("bcm_structofextend", "id", 152L, "number", "Remark", "name", "Remark", "fieldmapped", "textext1", "model", 1L, "parent", 150L);
        // XM1 is enabled and tied to EG1; the two field rows below place Amount before Remark by
        // sequence, the order the header assertion expects.
        StandIn.row("bcm_extendsmodel", "id", 160L, "number", "XM1", "name", "Loans", "enable", true, "model", model, "extendsgroup", eg);
        StandIn.row("bcm_extmodelfield", "id", 161L, "extmodelid", 160L, "extfield", amount, "sequence", 1, "isnecessary", false, "uniquecheck", false);
        StandIn.row("bcm_extmodelfield", "id", 162L, "extmodelid", 160L, "extfield", remark, "sequence", 2, "isnecessary", false, "uniquecheck", false);
        // A has two rows (10 and 7) and B one (3); the hidden-column test sums A's rows to 17.
        data(1L, "A", 10, "x");
        data(2L, "A", 7, "y");
        data(3L, "B", 3, "z");
    }

    private DynamicObject member(String entity, long id, String number, DynamicObject parent) {
        // Long numbers join the parent's long number and the number with "!", so A under Group
        // becomes Group!A.
        String longNumber = parent == null ? number : parent.getString("longnumber") + "!" + number;
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", longNumber,
                "storagetype", "1", "aggoprt", "+", "parent", parent, "model", model);
    }

    private void data(long id, String org, int amount, String remark) {
        // modelnumber holds the model's shownumber "M1S", not its number "M1", and datamodel holds
        // the extension model number; dimension columns hold member numbers, not ids.
        StandIn.row("bcm_extenddata", "id", id, "sid", "s" + id, "modelnumber", "M1S", "datamodel", "XM1", "org", org, "entity", org,
                "process", "IRpt", "audittrail", "EntityInput", "scenario", "S1", "year", "FY2024", "period", "M01",
                "currency", "CNY", "numext1", amount, "textext1", remark);
    }

    private List<String> query(String... entities) throws Throwable {
        DynamicObject filterRow = new DynamicObject("bcm_analyticsextendata");
        filterRow.set("model", model);
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        for (String entity : entities) {
            // Any name other than "A" maps to B (112), so query("A", "B") selects both orgs.
            chosen.add(MemoryStore.get("bcm_entitymembertree", "A".equals(entity) ? 111L : 112L));
        }
        filterRow.set("mulentity", chosen);
        filterRow.set("mulscenario", rows("bcm_scenemembertree", 140L));
        filterRow.set("mulyear", rows("bcm_fymembertree", 141L));
        filterRow.set("mulperiod", rows("bcm_periodmembertree", 142L));
        filterRow.set("mulcurrency", rows("bcm_currencymembertree", 143L));
        filterRow.set("process_new", MemoryStore.get("bcm_processmembertree", 121L));
        filterRow.set("audittrail", MemoryStore.get("bcm_audittrialmembertree", 131L));
        Map<String, Object> custom = new LinkedHashMap<>();
        custom.put("extendDataEntity", "bcm_extenddata");
        // The custom parameters name the data entity and pass the extension model by its id 160.
        custom.put("extendsModel", new ExtendsModel(160L));
        ReportQueryParam param = new ReportQueryParam(custom, new FilterInfo(filterRow));
        ExtendDataRptListDataPlugin plugin = new ExtendDataRptListDataPlugin();
        plugin.setQueryParam(param);
        List<String> out = new ArrayList<>();
        try (DataSet ds = plugin.query(param, null)) {
            StringBuilder head = new StringBuilder();
            for (Field f : ds.getRowMeta().getFields()) {
                head.append(f.getAlias()).append(' ');
            }
            out.add(head.toString().trim());
            // textext1 is absent from the result when the grid hides it. The remark part is then
            // empty, giving lines such as "A =17".
            boolean remark = ds.getRowMeta().getFieldIndex("textext1") >= 0;
            List<String> lines = new ArrayList<>();
            for (Row row : ds) {
                // Each line reads entity, space, remark, "=" and the amount as an int; for
                // example, the row with id 1 gives "A x=10".
                lines.add(row.getString("src_entity") + " " + (remark ? row.getString("textext1") : "") + "=" + row.getBigDecimal("numext1").intValue());
            }
            // Lines are sorted because the DataSet's row order is not asserted.
            lines.sort(null);
            out.addAll(lines);
        }
        return out;
    }

    private static DynamicObjectCollection rows(String entity, long id) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(MemoryStore.get(entity, id));
        return rows;
    }

    @Test
    void theChosenEntitiesRowsComeWithTheGridsColumnNamesAndTheirCount() throws Throwable {
        List<String> out = query("A", "B");
        // The single-member dimensions come back as columns with a "_fix" suffix, followed by org,
        // src_entity and the extension fields in sequence order.
        assertEquals("scenario_fix year_fix period_fix currency_fix org src_entity numext1 textext1", out.get(0));
        assertEquals(Arrays.asList("A x=10", "A y=7", "B z=3"), out.subList(1, out.size()));
        // 3 is the number of data rows the plugin returned for A and B.
        assertEquals(3, (int) ThreadCache.get("amount"));
    }

    @Test
    void noEntityChosenGivesAnEmptySet() throws Throwable {
        // With no entity chosen, the DataSet has only an id column and no rows, so the output is
        // just the header line "id".
        assertEquals(Arrays.asList("id"), query());
    }

    @Test
    void aHiddenGridColumnIsLeftOutAndTheRestSummed() throws Throwable {
        // A grid configuration row for the current user hides textext1 in the reportlistap grid of
        // the bcm_analyticsextendata form.
        StandIn.row("bos_gridconfig", "user", RequestContext.get().getCurrUserId(), "formid", "bcm_analyticsextendata",
                "gridkey", "reportlistap", "fieldkey", "textext1", "hide", true);
        List<String> out = query("A");
        // With Remark hidden, A's rows no longer differ in any column shown, and come back as one
        // row with the amount 10 + 7 = 17.
        assertEquals(Arrays.asList("A =17"), out.subList(1, out.size()));
    }
}
