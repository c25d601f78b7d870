/*
 * Checks the model clean-up helpers against in-memory rows and SQL tables on the bcm and epm
 * routes. Each test removes a model's rows from every app entity and from the IC structure tables,
 * drops cubes, broadcasts a catalog cache clear, or deletes epbs rows by model. setUp resets
 * StandIn and adds two bcm_model rows: id 1 with show number S1 and id 2 with S2. Each test then
 * clears model 1 and checks that the rows of model 2 survive.
 */
package kd.fi.bcm.business.dimension.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.StandIn;

class ModelDataClearUtilsTest {

    private DynamicObject m1;
    private DynamicObject m2;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        m1 = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "S1");
        m2 = StandIn.row("bcm_model", "id", 2L, "number", "M2", "shownumber", "S2");
    }

    /**
     * Registers an entity object as a BillFormModel under the app numbered cm, so that clearModels
     * can find it among the app's entities. The test registers four of these, some holding model
     * rows and some not.
     */
    private static void entity(String id) {
        DynamicObject app = new DynamicObject("bos_devportal_bizapp");
        app.set("number", "cm");
        StandIn.row("bos_entityobject", "id", id, "bizappid", app, "modeltype", "BillFormModel");
    }

    /**
     * Runs the query on the bcm route and reads the first column of each row as a long.
     * Try-with-resources closes the DataSet after the loop.
     */
    private static List<Long> column(String sql) {
        List<Long> values = new java.util.ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("bcm"), sql, new Object[0])) {
            for (Row row : ds) {
                values.add(((Number) row.get(0)).longValue());
            }
        }
        return values;
    }

    @Test
    void clearModelsDeletesTheModelsRowsInEveryAppEntityThenTheModels() {
        // bcm_icmembertree is registered but gets no table in this test. bcm_nomodelhere gets a
        // table but has no model field. The clear has to pass over both without removing or
        // failing.
        entity("bcm_report");
        entity("bcm_extenddata");
        entity("bcm_icmembertree");
        entity("bcm_nomodelhere");
        DB.execute(DBRoute.of("bcm"), "CREATE TABLE t_bcm_report (fid BIGINT)");
        DB.execute(DBRoute.of("bcm"), "CREATE TABLE IF NOT EXISTS t_bcm_extenddata (fid BIGINT)");
        DB.execute(DBRoute.of("bcm"), "CREATE TABLE t_bcm_nomodelhere (fid BIGINT)");
        StandIn.row("bcm_report", "number", "R1", "model", m1);
        StandIn.row("bcm_report", "number", "R2", "model", m2);
        // bcm_extenddata rows carry the model's show number, not its id. Clearing model 1 must
        // therefore remove the S1 row and keep the S2 row.
        StandIn.row("bcm_extenddata", "modelnumber", "S1");
        StandIn.row("bcm_extenddata", "modelnumber", "S2");
        StandIn.row("bcm_nomodelhere", "number", "keep");
        // IC structure rows are written by SQL: fid 7 belongs to model 1 and fid 8 to model 2. The
        // _l table is keyed by the same fid, so its row 7 must go with its parent.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_structoficentity (fid, fmodelid) VALUES (7, 1), (8, 2)");
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_structoficentity_l (fid) VALUES (7), (8)");

        ModelDataClearUtils.clearModels(1L);

        assertEquals("R2", MemoryStore.rows("bcm_report").get(0).getString("number"));
        assertEquals(1, MemoryStore.rows("bcm_report").size());
        assertEquals("S2", MemoryStore.rows("bcm_extenddata").get(0).getString("modelnumber"));
        assertEquals(1, MemoryStore.rows("bcm_nomodelhere").size());
        assertEquals(Arrays.asList(8L), column("SELECT fid FROM t_bcm_structoficentity"));
        assertEquals(Arrays.asList(8L), column("SELECT fid FROM t_bcm_structoficentity_l"));
        // Model 1 itself is deleted as well, and model 2 stays.
        assertEquals(1, MemoryStore.rows("bcm_model").size());
    }

    @Test
    void clearCubesDropsOnlyExistingCubesAndCatalogCacheClearIsBroadcast() {
        CellSet cells = new CellSet(new String[]{"Entity"}, new String[]{"fmoney"});
        cells.set(new String[]{"E1"}, "fmoney", BigDecimal.ONE);
        // Saving one cell makes cube M1 exist. M3 never gets a cube, so clearCubes must skip it
        // without failing.
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
        DynamicObjectCollection numbers = new DynamicObjectCollection();
        numbers.add(m1);
        numbers.add(StandIn.row("bcm_model", "number", "M3"));
        ModelDataClearUtils.clearCubes(numbers);
        assertFalse(OlapServiceHelper.isExistCube("M1"));
        assertFalse(OlapServiceHelper.isExistCube("M3"));

        // The cache clear is checked only through the first published MQ message, whose text must
        // name CommonCache.
        ModelDataClearUtils.reMoveCatalogCache("catalog1");
        assertTrue(MQFactory.published().get(0).getMessage().toString().contains("CommonCache"));
    }

    @Test
    void epbsTablesLoseTheModelsRowsAndPresetParamsOnlyTheirEntries() {
        // The epbs tables are on the epm route, not the bcm route.
        DB.execute(DBRoute.of("epm"), "CREATE TABLE t_epbs_datasourcemodel (fid BIGINT)");
        DB.execute(DBRoute.of("epm"), "CREATE TABLE t_epbs_preset_param (fid BIGINT)");
        StandIn.row("epbs_datasourcemodel", "model", m1);
        StandIn.row("epbs_datasourcemodel", "model", m2);
        // Preset params hold their per-model rows in an entry collection. Entry ids 91 and 92
        // match the fentryid rows inserted into the entry table below.
        DynamicObject entry1 = new DynamicObject("entryentity");
        entry1.set("id", 91L);
        entry1.set("model", m1);
        DynamicObject entry2 = new DynamicObject("entryentity");
        entry2.set("id", 92L);
        entry2.set("model", m2);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(Arrays.asList(entry1, entry2));
        StandIn.row("epbs_preset_param", "number", "P1", "entryentity", entries);
        DB.execute(DBRoute.of("epm"), "INSERT INTO t_epbs_preset_param_entryentity (fentryid) VALUES (91), (92)");
        // This epbs_model row, id 1 and number M1, is named in neither call's entity list. The
        // second call is still expected to remove it.
        StandIn.row("epbs_model", "id", 1L, "number", "M1");

        // An empty model array deletes nothing, so both datasourcemodel rows remain.
        ModelDataClearUtils.deleteEpbsTableDatas(new DynamicObject[0], Arrays.asList("epbs_datasourcemodel"));
        assertEquals(2, MemoryStore.rows("epbs_datasourcemodel").size());

        // For model 1, its datasourcemodel row goes. The preset param header stays, and only its
        // entry 91 is removed from the entry table.
        ModelDataClearUtils.deleteEpbsTableDatas(new DynamicObject[]{m1}, Arrays.asList("epbs_datasourcemodel", "epbs_preset_param"));
        assertEquals(1, MemoryStore.rows("epbs_datasourcemodel").size());
        assertEquals(1, MemoryStore.rows("epbs_preset_param").size());
        assertEquals(Arrays.asList(92L), column("SELECT fentryid FROM t_epbs_preset_param_entryentity"));
        assertTrue(MemoryStore.rows("epbs_model").isEmpty());
    }
}
