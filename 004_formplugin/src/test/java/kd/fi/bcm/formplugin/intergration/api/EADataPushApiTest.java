/*
 * Runs EADataPushApi.sendOlapDataToDb end to end. setUp seeds model M1 with six system dimensions
 * and their currency, entity, year, period and process members, then saves three fmoney cells to
 * the OLAP cube M1. scheme stores a push scheme whose member entries pick entities, periods and a
 * process, push calls the API with a PlanParam carrying the setting JSON, and table reads back the
 * target table t_ea_push_t. Tests check the success or failure text of msg, the rows written, the
 * operation log and each refusal.
 */
package kd.fi.bcm.formplugin.intergration.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.task.common.PlanParam;

class EADataPushApiTest {

    /** 2024-03-15 */
    private static final long MARCH_2024 = 1710460800000L;
    private DynamicObject model;
    /**
     * Filled in dimDefs order: 0 Entity, 3 Period, 4 Process, 5 Currency; scheme and the member
     * rows pick from these.
     */
    private final DynamicObject[] dims = new DynamicObject[6];

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "reporttype", "1", "creator", 1L);
        String[][] dimDefs = {{"Entity", "bcm_entitymembertree"}, {"Account", "bcm_accountmembertree"}, {"Year", "bcm_fymembertree"},
            {"Period", "bcm_periodmembertree"}, {"Process", "bcm_processmembertree"}, {"Currency", "bcm_currencymembertree"}};
        for (int i = 0; i < dimDefs.length; i++) {
            // Dimension ids run 101 to 106 and dseq 0 to 5 in dimDefs order.
            dims[i] = StandIn.row("bcm_dimension", "id", 101L + i, "number", dimDefs[i][0], "name", dimDefs[i][0], "shortnumber", dimDefs[i][0],
                    "dseq", i, "issysdimension", true, "membermodel", dimDefs[i][1], "model", model);
        }
        DynamicObject cny = StandIn.row("bcm_currencymembertree", "id", 41L, "number", "CNY", "name", "CNY", "longnumber", "CNY", "dimension", dims[5], "model", model);
        DynamicObject usd = StandIn.row("bcm_currencymembertree", "id", 42L, "number", "USD", "name", "USD", "longnumber", "USD", "dimension", dims[5], "model", model);
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "name", "A Co", "longnumber", "A", "currency", cny, "dimension", dims[0], "model", model);
        // B's entity currency is USD, while its cell below is in CNY.
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "name", "B Co", "longnumber", "B", "currency", usd, "dimension", dims[0], "model", model);
        StandIn.row("bcm_fymembertree", "id", 31L, "number", "FY2024", "name", "2024", "longnumber", "FY2024", "dimension", dims[2], "model", model);
        StandIn.row("bcm_periodmembertree", "id", 32L, "number", "M_M01", "name", "Jan", "longnumber", "M_M01", "dimension", dims[3], "model", model);
        StandIn.row("bcm_periodmembertree", "id", 33L, "number", "M_M03", "name", "Mar", "longnumber", "M_M03", "dimension", dims[3], "model", model);
        // The only process member is EIRpt, while every cell is stored under IRpt.
        StandIn.row("bcm_processmembertree", "id", 52L, "number", "EIRpt", "name", "EIRpt", "longnumber", "EIRpt", "dimension", dims[4], "model", model);
        CellSet cells = new CellSet(new String[] {"Entity", "Account", "Year", "Period", "Process", "Currency"}, new String[] {"fmoney"});
        // Two January cells (A 100, B 250) and one March cell for A (70); the March cell matters
        // only once cover moves the period to the run month.
        cells.set(new String[] {"A", "1001", "FY2024", "M_M01", "IRpt", "CNY"}, "fmoney", 100);
        cells.set(new String[] {"B", "1001", "FY2024", "M_M01", "IRpt", "CNY"}, "fmoney", 250);
        cells.set(new String[] {"A", "1001", "FY2024", "M_M03", "IRpt", "CNY"}, "fmoney", 70);
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    /**
     * Member ids pick their dimension by range: below 30 is Entity (11, 12), below 50 is Period
     * (32, 33), anything else is Process (52). Each entry gets pid 0 and range 10, and the scheme
     * is put straight into MemoryStore with iscontaindydata false. exprType 0 pushes, while 1 is
     * refused with a database message.
     */
    private void scheme(long id, String exprType, long... entityPeriodProcess) {
        DynamicObject scheme = new DynamicObject("bcm_ea_datapushschemdata");
        scheme.set("id", id);
        scheme.set("model", model);
        scheme.set("exprtype", exprType);
        scheme.set("tablename", "t_ea_push_t");
        scheme.set("iscontaindydata", false);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (long member : entityPeriodProcess) {
            DynamicObject entry = new DynamicObject("commembentry");
            entry.set("comdimension", member < 30 ? dims[0] : member < 50 ? dims[3] : dims[4]);
            entry.set("commembid", member);
            entry.set("pid", 0L);
            entry.set("range", 10);
            entries.add(entry);
        }
        scheme.set("commembentry", entries);
        MemoryStore.put("bcm_ea_datapushschemdata", scheme);
    }

    private static String push(String setting) {
        // The run time is always MARCH_2024; only the msg entry of the result map is read.
        return (String) EADataPushApi.sendOlapDataToDb(new PlanParam(1L, 1L, setting, MARCH_2024)).get("msg");
    }

    private static List<String> table() {
        List<String> rows = new ArrayList<>();
        // Ordered by entity then period, so the asserted list is stable.
        DataSet ds = DB.queryDataSet("t", DBRoute.of("bcm"), "select fentity, fperiod, fprocess, fmoney from t_ea_push_t order by fentity, fperiod");
        for (Row row : ds) {
            rows.add(row.getString("fentity") + " " + row.getString("fperiod") + " " + row.getString("fprocess") + " " + row.getString("fmoney"));
        }
        return rows;
    }

    @Test
    void planPushesTheSchemeCellsIntoTheTableAndLogsIt() {
        scheme(500L, "0", 11L, 12L, 32L, 52L);
        String msg = push("{\"appid\":\"cm\",\"datapushscheme\":\"500\"}");
        assertTrue(msg.startsWith("执行结果：成功"), msg);
        // EIRpt is read as IRpt and written back as EIRpt only where the cell's currency is the entity's own (B is in USD)
        assertEquals(Arrays.asList("A M_M01 EIRpt 100", "B M_M01 IRpt 250"), table());
        // The log row is read only after ThreadPools.awaitAll, since the test expects pooled work
        // to write it.
        ThreadPools.awaitAll();
        DynamicObject log = MemoryStore.rows("bcm_olapdata_opelog").get(0);
        assertEquals("1", log.getString("operesult"));
        assertEquals(2, log.getInt("totalnum"));
        // cover: year and period become those of the plan's run (March 2024); the table is rebuilt
        assertTrue(push("{\"appid\":\"cm\",\"datapushscheme\":\"500\",\"iscover\":\"true\"}").startsWith("执行结果：成功"));
        assertEquals(Arrays.asList("A M_M03 EIRpt 70"), table());
    }

    @Test
    void aSchemeWhoseMemberWasDeletedIsRefused() {
        scheme(500L, "0", 11L, 12L, 32L, 52L);
        DeleteServiceHelper.delete("bcm_entitymembertree", new QFilter("id", "=", 12L).toArray());
        String msg = push("{\"appid\":\"cm\",\"datapushscheme\":\"500\"}");
        assertTrue(msg.startsWith("执行结果：失败") && msg.contains("“Entity”维度有成员已被删除"), msg);
    }

    @Test
    void refusesWhatItChecksFor() {
        scheme(500L, "0", 11L);
        scheme(501L, "1", 11L);
        assertTrue(push("{\"appid\":\"cm\",\"datapushscheme\":\"0\"}").endsWith("pushScheme is null"));
        assertTrue(push("{\"appid\":\"xx\",\"datapushscheme\":\"500\"}").contains("xx"));
        assertTrue(push("{\"appid\":\"cm\",\"datapushscheme\":\"501\"}").contains("数据库"));
        // The key is EA_TABLE_KEY_PREFIX_ plus the table name; it is removed right after the check
        // so later pushes are not blocked by it.
        AppCacheServiceHelper.put("EA_TABLE_KEY_PREFIX_t_ea_push_t", "1", 60);
        assertTrue(push("{\"appid\":\"cm\",\"datapushscheme\":\"500\"}").contains("正在推送"));
        AppCacheServiceHelper.remove("EA_TABLE_KEY_PREFIX_t_ea_push_t");
        // the run month's period is not in the model
        DeleteServiceHelper.delete("bcm_periodmembertree", new QFilter("id", "=", 33L).toArray());
        assertTrue(push("{\"appid\":\"cm\",\"datapushscheme\":\"500\",\"iscover\":\"true\"}").contains("M_M03"));
        // a model the user does not manage
        model.set("creator", 2L);
        // Put back into MemoryStore so the changed creator is what the API reads.
        MemoryStore.put("bcm_model", model);
        assertTrue(push("{\"appid\":\"cm\",\"datapushscheme\":\"500\"}").contains("管理权"));
    }
}
