/*
 * Tests BizRuleExecutor running rule scripts against ScriptFixture's cube and writing the outcome
 * into each bcm_brexecuteinfoentity record. It also tests BizRuleExecStarter creating those
 * records. Both tests reset ScriptFixture and the thread cache. They register an Account dimension
 * with short number "A" and account members, so scripts address a cell as 'A@number'.
 */
package kd.fi.bcm.business.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.computing.ScriptFixture;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

class BizRuleExecutorTest {

    @Test
    void eachRuleRecordGetsItsStatusAndTheCubeWhatTheRuleWrote() {
        ScriptFixture.setUp(new HashMap<>());
        // The thread cache is cleared before the dimension and member rows below are registered.
        ThreadCache.clear();
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "shortnumber", "A", "model", ScriptFixture.model);
        StandIn.row("bcm_accountmembertree", "id", 70L, "number", "1001", "longnumber", "1001", "model", ScriptFixture.model);
        StandIn.row("bcm_accountmembertree", "id", 71L, "number", "1002", "longnumber", "1002", "model", ScriptFixture.model);
        CellSet cells = new CellSet(new String[]{"Scenario", "Process", "Currency", "Entity", "Account"}, new String[]{"fmoney"});
        // Account 1001 starts at 40 under Actual, IRpt, CNY and entity A.
        cells.set(new String[]{"Actual", "IRpt", "CNY", "A", "1001"}, "fmoney", new BigDecimal("40"));
        ScriptFixture.connection.save(new SaveCommandInfo(), cells);
        BizRuleExecParam param = new BizRuleExecParam("M1");
        // The common parameters fix scenario, process, currency and entity, so v('A@1002') names
        // exactly one cell.
        param.getCommonParam().addCommonParamPair("Scenario", 30L, "Actual").addCommonParamPair("Process", 34L, "IRpt")
                .addCommonParamPair("Currency", 33L, "CNY").addCommonParamPair("Entity", 11L, "A");
        // Rule 1 writes 1001 × 1.5 into 1002 and logs "done". Rule 2 writes into account 1099,
        // which has no member row.
        DynamicObject[] rules = {
                StandIn.row("bcm_bizrule", "id", 1L, "content", "v('A@1002') = v('A@1001') * 1.5; log('done');"),
                StandIn.row("bcm_bizrule", "id", 2L, "content", "v('A@1099') = 1;")};
        // Each record starts with execstatus "0" and is tied to its rule by the bizrule id.
        DynamicObject[] records = {
                StandIn.row("bcm_brexecuteinfoentity", "id", 501L, "bizrule", 1L, "execstatus", "0"),
                StandIn.row("bcm_brexecuteinfoentity", "id", 502L, "bizrule", 2L, "execstatus", "0")};

        new BizRuleExecutor(rules, records, param, false).run();

        CellSet after = ScriptFixture.connection.query(new String[]{"fmoney"}, Collections.emptyList());
        // 40 × 1.5 = 60 was written to account 1002.
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) after.get(new String[]{"Actual", "IRpt", "CNY", "A", "1002"}, "fmoney")));
        DynamicObject ok = MemoryStore.get("bcm_brexecuteinfoentity", 501L);
        // The successful rule's status is "1", and its reason holds the text passed to log.
        assertEquals("1", ok.getString("execstatus"));
        assertEquals("done", ok.getString("reason"));
        DynamicObject failed = MemoryStore.get("bcm_brexecuteinfoentity", 502L);
        // The failing rule's status is "2", and its reason mentions 1099. The reason is also
        // passed as the assertion message so a failure shows it.
        assertEquals("2", failed.getString("execstatus"));
        assertTrue(failed.getString("reason").contains("1099"), failed.getString("reason"));
    }

    @Test
    void theStarterRecordsEachAllocatedRuleAsExecutingAndTheRunFillsThoseRecords() {
        ScriptFixture.setUp(new HashMap<>());
        ThreadCache.clear();
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "shortnumber", "A", "model", ScriptFixture.model);
        StandIn.row("bcm_accountmembertree", "id", 70L, "number", "1001", "longnumber", "1001", "model", ScriptFixture.model);
        // The rule lives in bcm_bizruleentity and is reached through allocation 90, which holds
        // the rule object itself.
        DynamicObject rule = StandIn.row("bcm_bizruleentity", "id", 3L, "content", "v('A@1001') = 5;");
        DynamicObject allocate = StandIn.row("bcm_brallocateentity", "id", 90L, "bizrule", rule);
        BizRuleExecParam param = new BizRuleExecParam("M1");
        param.getCommonParam().addCommonParamPair("Scenario", 30L, "Actual").addCommonParamPair("Process", 34L, "IRpt")
                .addCommonParamPair("Currency", 33L, "CNY").addCommonParamPair("Entity", 11L, "A");

        // The last argument is recorded as the executor, 1 here.
        DynamicObject[] records = BizRuleExecStarter.createExecRecord(new DynamicObject[]{allocate}, param, 1L);

        DynamicObject stored = MemoryStore.get("bcm_brexecuteinfoentity", records[0].getLong("id"));
        // The stored record points to rule 3 by id, starts as "0" (executing), and keeps executor
        // 1.
        assertEquals(3L, stored.getLong("bizrule"));
        assertEquals("0", stored.getString("execstatus"));
        assertEquals(1L, stored.getLong("executor"));
        // Running with the records returned by the starter updates that same stored row to "1".
        new BizRuleExecutor(new DynamicObject[]{rule}, records, param, false).run();
        assertEquals("1", MemoryStore.get("bcm_brexecuteinfoentity", records[0].getLong("id")).getString("execstatus"));
    }
}
