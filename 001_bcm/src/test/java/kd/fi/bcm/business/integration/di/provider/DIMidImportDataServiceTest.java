/*
 * Tests importing mid-table rows into a scheme's import table. setUp builds scheme 7 with member
 * maps for org and period and a derive rule for account, then inserts four mid-table rows, of
 * which two map onto the target members. createPlan runs before importData, which reports import,
 * derive and total counts; imported reads back what execution 42 wrote. A scheme without a mid
 * table makes createPlan throw and write an error log.
 */
package kd.fi.bcm.business.integration.di.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.integration.di.service.DIDataHandleService;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.StandIn;

class DIMidImportDataServiceTest {

    /**
     * Model row shared by setUp and by the second scheme in the failing-plan test.
     */
    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Each entry is a dimension number, its member entity and a member number; Account gets no
        // member.
        String[][] dims = {{"Entity", "bcm_entitymembertree", "A"}, {"Scenario", "bcm_scenemembertree", "Actual"},
                {"Year", "bcm_fymembertree", "FY2024"}, {"Period", "bcm_periodmembertree", "M03"},
                {"Currency", "bcm_currencymembertree", "EC"}, {"Account", null, null}};
        // Dimension ids run from 10 to 15 and member ids from 20 to 24. So Entity is 10 with
        // member A as 20, and Period is 13 with M03 as 23; the ids later passed to importData
        // follow this numbering.
        for (int i = 0; i < dims.length; i++) {
            StandIn.row("bcm_dimension", "id", 10L + i, "number", dims[i][0], "shortnumber", dims[i][0], "model", model);
            if (dims[i][1] != null) {
                StandIn.row(dims[i][1], "id", 20L + i, "number", dims[i][2], "name", dims[i][2], "longnumber", dims[i][2],
                        "model", model, "storagetype", "1");
            }
        }
        // Scheme 7 reads mid table t_di_midtable, with amount as its single metric column.
        DynamicObject scheme = StandIn.row("bcm_isscheme", "id", 7L, "number", "DI1", "model", model,
                "extendstable", "t_di_midtable", "tablelevel", "3", "singlemetric", "amount");
        // Source columns org (30) and fperiod (31) of the mid table.
        StandIn.row("bcm_isbaseentlist", "id", 30L, "number", "org", "scheme", scheme);
        StandIn.row("bcm_isbaseentlist", "id", 31L, "number", "fperiod", "scheme", scheme);
        // Org 1001 maps to entity A. Both "3" and "03" map to period M03, so period texts that
        // differ by a leading zero both match.
        map(10L, "A", "1", 30L, "1001");
        map(13L, "M03", "4", 31L, "3", "03");
        // Account is mapped one to one, and the derive rule then turns account 6001 into 6001.01.
        StandIn.row("bcm_isdimmap", "scheme", scheme, "number", "Account-account", "mappedtype", "1");
        StandIn.row("di_deriverule", "scheme", 7L, "enable", true, "sequence", 1, "field", "account",
                "srcvalue", "6001", "targetvalue", "6001.01");
        // The year is fixed at 2024 in the statement; only org, period, account and amount vary.
        String insert = "insert into t_di_midtable (org, fyear, fperiod, account, amount) values (?, '2024', ?, ?, ?)";
        DB.execute(BCMConstant.DBROUTE, insert, new Object[]{"1001", "3", "6001", 100});
        DB.execute(BCMConstant.DBROUTE, insert, new Object[]{"1001", "03", "1002", 40});
        // Period "4" and org 1002 have no map, so these two rows are expected to stay out of the
        // import.
        DB.execute(BCMConstant.DBROUTE, insert, new Object[]{"1001", "4", "6001", 7});
        DB.execute(BCMConstant.DBROUTE, insert, new Object[]{"1002", "3", "6001", 9});
    }

    /**
     * Adds one single-member map for scheme 7. Every source value becomes an entry in order, and
     * the first also fills srcmembnumber, so at least one source is needed or sources[0] throws.
     */
    private static void map(long targDim, String target, String scope, long srcDim, String... sources) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (int i = 0; i < sources.length; i++) {
            DynamicObject e = new DynamicObject("issinglemapentry");
            e.set("srcdim", srcDim);
            e.set("srcmemnumber", sources[i]);
            e.set("seq", i);
            entries.add(e);
        }
        StandIn.row("bcm_issinglemap", "schemeid", 7L, "targdim", targDim, "targmembnumber", target, "scope", scope,
                "srcmembnumber", sources[0], "issinglemapentry", entries);
    }

    private static List<String> imported() {
        List<String> rows = new ArrayList<>();
        // Reads execution 42's rows for scheme 7 and FY2024/M03, sorted so the expected string is
        // stable; try-with-resources closes the data set.
        try (DataSet ds = DB.queryDataSet("t", BCMConstant.DBROUTE,
                "select fdatafrom, faccount, famount from t_di_imp7_fy2024m03 where fexecuteid = 42 order by fdatafrom, faccount")) {
            for (Row row : ds) {
                // Each row reads as source flag, account and amount as an int, e.g. "0:6001=100".
                rows.add(row.getString("fdatafrom") + ":" + row.getString("faccount") + "=" + row.getBigDecimal("famount").intValue());
            }
        }
        return rows;
    }

    @Test
    void importTakesTheRowsMappedOntoTheTargetMembersAndDerivesByRule() {
        new DIDataHandleService().createPlan(7L, 22L, 23L);
        // After scheme 7 and execution 42 come the values 1, 21, 22, 23, 24 and 20, matching the
        // model id and the member ids from setUp.
        Map<String, Object> result = new DIMidImportDataService().importData(7L, 42L, 1L, 21L, 22L, 23L, 24L, 20L, null);
        // Rows 1001/3/6001/100 and 1001/03/1002/40 are imported, and 6001 also derives 6001.01
        // with the same 100, so the total is 2 + 1 = 3. The derived row carries fdatafrom 1.
        assertEquals(2, result.get("import_count"));
        assertEquals(1, result.get("derive_count"));
        assertEquals(3, result.get("total_count"));
        assertEquals("[0:1002=40, 0:6001=100, 1:6001.01=100]", imported().toString());
    }

    @Test
    void aSecondImportOfTheExecutionReplacesItsRows() {
        new DIDataHandleService().createPlan(7L, 22L, 23L);
        new DIMidImportDataService().importData(7L, 42L, 1L, 21L, 22L, 23L, 24L, 20L, null);
        // the plan exists: a second createPlan leaves the tables as they are
        new DIDataHandleService().createPlan(7L, 22L, 23L);
        Map<String, Object> again = new DIMidImportDataService().importData(7L, 42L, 1L, 21L, 22L, 23L, 24L, 20L, null);
        // Running the same execution again yields 3 rows, not 6, so the earlier rows were
        // replaced.
        assertEquals(3, again.get("total_count"));
        assertEquals(3, imported().size());
        // A label row for the amount column famount is present in di_tablelabel.
        assertTrue(MemoryStore.rows("di_tablelabel").stream().anyMatch(r -> "famount".equals(r.getString("attrname"))));
    }

    @Test
    void aFailedPlanIsLoggedAndRefused() {
        // a scheme without a mid table
        StandIn.row("bcm_isscheme", "id", 8L, "number", "DI2", "model", model);
        assertThrows(KDBizException.class, () -> new DIDataHandleService().createPlan(8L, 22L, 23L));
        // The refusal is logged under operation createPlan.
        assertEquals("createPlan", MemoryStore.rows("bcm_errorlog").get(0).getString("operation"));
    }
}
