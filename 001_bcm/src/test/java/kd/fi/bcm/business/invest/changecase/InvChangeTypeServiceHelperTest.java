/*
 * Tests InvChangeTypeServiceHelper against table t_bcm_invchangetype and its language table
 * t_bcm_invchangetype_l, plus lookups over bcm_invchangetype rows. setUp empties both tables so
 * every count starts at zero. Inserting defaults for one model gives 16 types; for two models 32.
 */
package kd.fi.bcm.business.invest.changecase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.StandIn;

class InvChangeTypeServiceHelperTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // Counts below are absolute, so rows left by another test would break them.
        DB.execute(DBRoute.of("bcm"), "delete from t_bcm_invchangetype");
        DB.execute(DBRoute.of("bcm"), "delete from t_bcm_invchangetype_l");
    }

    /**
     * Returns the first column of each row; try-with-resources closes the DataSet even if
     * iteration throws.
     */
    private static List<Object> column(String sql) {
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("bcm"), sql, new Object[0])) {
            List<Object> values = new java.util.ArrayList<>();
            for (Row row : ds) {
                values.add(row.get(0));
            }
            return values;
        }
    }

    @Test
    void aNewModelGetsTheDefaultChangeTypes() {
        List<Object[]> rows = InvChangeTypeServiceHelper.setDefaultChangeType(7L);
        assertEquals(16, rows.size());
        // All 16 returned rows are stored for model 7 with fisdefault '1'.
        assertEquals(Arrays.asList(16L), column("select count(*) from t_bcm_invchangetype where fmodelid = 7 and fisdefault = '1'"));
        // Default type BD005 is stored with fchange '2'.
        assertEquals(Arrays.asList("2"), column("select fchange from t_bcm_invchangetype where fnumber = 'BD005'"));
        // one language row per change type and language
        assertEquals(Arrays.asList(16L), column("select count(*) from t_bcm_invchangetype_l"));
    }

    @Test
    void translatedDefaultsAddARowPerLanguage() {
        InvChangeTypeServiceHelper.setDefaultChangeTypeNew(Arrays.asList(7L, 8L));
        // Two models × 16 defaults = 32 rows.
        assertEquals(Arrays.asList(32L), column("select count(*) from t_bcm_invchangetype"));
        // one language row per change type and language, written once by the insert itself
        assertEquals(Arrays.asList(32L), column("select count(*) from t_bcm_invchangetype_l"));
    }

    @Test
    void lookupsKeepTheEnabledTypesOfTheModelAndKnowTheDefaults() {
        StandIn.row("bcm_invchangetype", "id", 1L, "number", "BD001", "name", "init", "model", 7L, "enable", "1");
        StandIn.row("bcm_invchangetype", "id", 2L, "number", "BD998", "name", "parent", "model", 7L, "enable", "1");
        StandIn.row("bcm_invchangetype", "id", 3L, "number", "X01", "name", "off", "model", 7L, "enable", "0");
        StandIn.row("bcm_invchangetype", "id", 4L, "number", "BD001", "name", "other", "model", 8L, "enable", "1");
        // Disabled X01 and model 8's BD001 are excluded, leaving model 7's two enabled types.
        assertEquals(Arrays.asList("BD001", "BD998"), InvChangeTypeServiceHelper.findChangeType(7L).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
        // The F7 filter for model 7 drops BD998 as well, keeping only BD001.
        assertEquals(Arrays.asList("BD001"), QueryServiceHelper.query("bcm_invchangetype", "number",
                InvChangeTypeServiceHelper.invShareRelaF7ChangeTypeFilter(7L).toArray()).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
        // BD999 counts as a default number though no row holds it; X01 does not.
        assertTrue(InvChangeTypeServiceHelper.isDefaultNumber("BD999"));
        assertFalse(InvChangeTypeServiceHelper.isDefaultNumber("X01"));
    }
}
