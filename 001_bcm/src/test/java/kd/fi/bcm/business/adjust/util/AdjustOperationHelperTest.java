/*
 * Exercises AdjustOperationHelper against the AdjustFixture model. The tests cover saving with
 * checks and releasing to the cube, release of an audited source's linkage, and refusal of empty
 * or archived adjustments. They also cover carry-forward scheme matching, share copies,
 * multi-currency conversion and group balance tolerance. setUp resets StandIn, builds the model
 * and creates a context with isSysToMDD set. Tests then build heads and rows, call save, and read
 * the cube through cube().
 */
package kd.fi.bcm.business.adjust.util;

import static kd.fi.bcm.business.adjust.util.AdjustFixture.adjust;
import static kd.fi.bcm.business.adjust.util.AdjustFixture.data;
import static kd.fi.bcm.business.adjust.util.AdjustFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;

class AdjustOperationHelperTest {

    private AdjustOperationContext ctx;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        AdjustFixture.model();
        // The ids are those of model M1, Actual, FY2024 and M_M06 in AdjustFixture.
        ctx = new AdjustOperationContext(1L, 11L, 21L, 31L);
        ctx.addProperty("isSysToMDD", true);
    }

    /**
     * Queries every fmoney cell of M1 and keys it by its member numbers joined with a bar, in the
     * order getMembers gives them; the tests expect scenario, year, period, entity, account,
     * process, currency.
     */
    private static Map<String, Object> cube() {
        CellSet cells = new OlapConnection("M1").query(new String[]{"fmoney"}, new ArrayList<>());
        Map<String, Object> result = new HashMap<>();
        for (String[] members : cells.getMembers()) {
            result.put(String.join("|", members), cells.get(members, "fmoney"));
        }
        return result;
    }

    /**
     * Heads keep argument order, and each id maps to its rows filtered from bcm_rptadjustdata by
     * adjust; an id with no rows maps to an empty list, which the empty-adjustment test relies on.
     */
    private OperationResult save(long... adjustIds) {
        List<DynamicObject> heads = new ArrayList<>();
        Map<Long, List<DynamicObject>> datas = new HashMap<>();
        for (long id : adjustIds) {
            heads.add(MemoryStore.get("bcm_rptadjust", id));
            List<DynamicObject> rows = new ArrayList<>();
            MemoryStore.rows("bcm_rptadjustdata").stream().filter(r -> r.getLong("adjust") == id).forEach(rows::add);
            datas.put(id, rows);
        }
        return AdjustOperationHelper.saveDataWithCheck(ctx, heads, datas);
    }

    @Test
    void saveDataWithCheckSavesTheValidAdjustmentsAndReleasesThem() {
        adjust(100, "ADJ-001", 41, "0");
        data(1001, 100, "1", 41, ref("bcm_accountmembertree", 81L), "100", null);
        data(1002, 100, "2", 41, ref("bcm_accountmembertree", 82L), null, "100");
        adjust(200, "ADJ-002", 42, "0");
        // Account 999 is no member of the fixture, so ADJ-002 fails with an error naming Account
        // while ADJ-001 still saves.
        data(2001, 200, "1", 42, 999L, "50", null);

        OperationResult result = save(100, 200);

        assertEquals(Collections.singletonList(100L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("ADJ-002", result.getAllErrorInfo().get(0).getTitle());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("Account"));
        Map<String, Object> cube = cube();
        // Only ADJ-001's two rows reach the cube: the debit of 100 on 1001 becomes +100 and the
        // credit of 100 on 2001 becomes -100.
        assertEquals(2, cube.size());
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) cube.get("Actual|FY2024|M_M06|A|1001|EIRpt|CNY")));
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) cube.get("Actual|FY2024|M_M06|A|2001|EIRpt|CNY")));
    }

    @Test
    void theLinkageOfAnAuditedSourceIsReleasedWithIt() {
        // The source is audited, so saving it releases its linkage too and the linkage's 30 reaches the cube.
        adjust(100, "ADJ-001", 41, "2");
        data(1001, 100, "1", 41, ref("bcm_accountmembertree", 81L), "100", null);
        DynamicObject linkage = adjust(300, "LNK-001", 42, "0");
        // linkagelinksource points LNK-001 at source 100, and put stores the changed head back so
        // the helper sees the link.
        linkage.set("linkagelinksource", 100L);
        MemoryStore.put("bcm_rptadjust", linkage);
        data(3001, 300, "1", 42, ref("bcm_accountmembertree", 81L), "30", null);

        // LNK-001 is not passed to save; it reaches the cube only through its source.
        save(100);

        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) cube().get("Actual|FY2024|M_M06|B|1001|EIRpt|CNY")));
    }

    @Test
    void anAdjustmentWithoutRowsOrOnAnArchivedOrgIsNotSaved() {
        adjust(100, "ADJ-001", 41, "0");
        adjust(200, "ADJ-002", 42, "0");
        data(2001, 200, "1", 42, ref("bcm_accountmembertree", 81L), "50", null);
        // The archive row with status D for org B in the context's model, scenario, year and
        // period is what refuses ADJ-002, whose single row is otherwise valid; ADJ-001 fails for
        // having no rows.
        StandIn.row("bcm_mergecontrolstatus", "model", 1L, "scenario", 11L, "year", 21L, "period", 31L, "orgnumber", "B", "archivestatus", "D");

        OperationResult result = save(100, 200);

        // Both fail with one error each, and nothing is written to the cube.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(2, result.getAllErrorInfo().size());
        assertTrue(cube().isEmpty());
    }

    @Test
    void carryForwardOfARelatedProcessMatchesOnTheMergeOrg() {
        // The process is looked up in the Process tree, so a related process is recognised and the
        // scheme is matched on the row's merge org rather than its own org.
        DynamicObject row = data(1001, 100, "1", 41, ref("bcm_accountmembertree", 81L), "100", null);
        row.set("process", ref("bcm_processmembertree", 72L));
        row.set("merge", ref("bcm_entitymembertree", 40L));
        Map<String, String> source = new HashMap<>();
        source.put("entity", "Group");
        // The scheme matches the entity Group and maps the account to 2001, so the row's account
        // must end as id 82.
        LossCarryScheme scheme = new LossCarryScheme(source, Collections.singletonMap("account", "2001"));

        // The version parameter carries the same model, scenario, year and period ids as the
        // context.
        AdjustOperationHelper.changeCarryYearAdjustElim(new VersionParam(1L, 11L, 21L, 31L), new LoadDynamicModel("t", row),
                Collections.singletonList(scheme));

        assertEquals(82L, row.getLong("account"));
    }

    @Test
    void aShareCopyMovesTheAdjustmentToTheTargetOrg() {
        adjust(100, "ADJ-001", 41, "0");
        data(1001, 100, "1", 41, ref("bcm_accountmembertree", 81L), "100", null);
        List<IDynamicObjectModel> rows = Arrays.asList(new LoadDynamicModel("t", MemoryStore.get("bcm_rptadjustdata", 1001L)));

        // The target is org B found by number in M1; p1 is the share head and p2 its rows in input
        // order.
        Pair<IDynamicObjectModel, List<IDynamicObjectModel>> share = AdjustOperationHelper.createShareSingleEntries(ctx,
                new LoadDynamicModel("t", MemoryStore.get("bcm_rptadjust", 100L)), rows, MemberReader.findEntityMemberByNum("M1", "B"));

        assertEquals("B", share.p1.getString("entity.number"));
        // allshareorg keeps the source org A and extendfrom the source number, and the copy comes
        // back with status A while the source was created with D.
        assertEquals("A", share.p1.getString("allshareorg"));
        assertEquals("ADJ-001", share.p1.getString("extendfrom"));
        assertEquals("A", share.p1.getString("status"));
        // The row's entity becomes B's id 42 and its olaporg becomes B.
        assertEquals(42L, share.p2.get(0).getBaseDataId("entity"));
        assertEquals("ADJ-001", share.p2.get(0).getString("adjust.extendfrom"));
        assertEquals("B", share.p2.get(0).getString("olaporg"));
    }

    @Test
    void aMultiCurrencyAdjustmentOfAParentOrgGetsConvertedRowsPerCurrency() {
        // USD (62) is the currency to convert into, and A1 under A makes A a parent org.
        StandIn.row("bcm_currencymembertree", "id", 62L, "number", "USD", "name", "USD", "longnumber", "USD", "storagetype", "1", "model", ref("bcm_model", 1L));
        StandIn.row("bcm_entitymembertree", "id", 43L, "number", "A1", "name", "A1", "longnumber", "Group!A!A1", "storagetype", "1",
                "model", ref("bcm_model", 1L), "parent", 41L);
        // The rate of 0.14 from CNY to USD is stored on the RatePreset org rather than on A.
        StandIn.row("bcm_entitymembertree", "id", 49L, "number", "RatePreset", "name", "RatePreset", "longnumber", "RatePreset",
                "storagetype", "1", "model", ref("bcm_model", 1L), "parent", 0L);
        StandIn.row("bcm_exchagerate", "model", 1L, "scene", 11L, "fy", 21L, "period", 31L, "entity", ref("bcm_entitymembertree", 49L),
                "source", ref("bcm_currencymembertree", 61L), "target", ref("bcm_currencymembertree", 62L), "periodend", new BigDecimal("0.14"));
        // The conversion setting of model 1 lists member 62 of the Currency dimension.
        DynamicObject cvtRow = new DynamicObject("bcm_entrycvtcurrency_entry");
        cvtRow.set("dimensionnum", "Currency");
        cvtRow.set("memberid", 62L);
        kd.bos.dataentity.entity.DynamicObjectCollection cvtRows = new kd.bos.dataentity.entity.DynamicObjectCollection();
        cvtRows.add(cvtRow);
        StandIn.row("bcm_entrycvtcurrency", "model", 1L, "entryentity", cvtRows);
        DynamicObject head = adjust(100, "ADJ-001", 41, "0");
        head.set("multiplecurrency", true);
        head.set("bussnesstype", "RPTADJUSTSELF");
        MemoryStore.put("bcm_rptadjust", head);
        data(1001, 100, "1", 41, ref("bcm_accountmembertree", 81L), "100", null);
        data(1002, 100, "2", 41, ref("bcm_accountmembertree", 82L), null, "100");
        // Set to false for this save only, the reverse of setUp.
        ctx.addProperty("isSysToMDD", false);

        save(100);

        List<DynamicObject> usd = new ArrayList<>();
        // The currency may be stored as an id or as a referenced row, so both forms are matched.
        MemoryStore.rows("bcm_rptadjustdata").stream().filter(r -> r.getLong("currency") == 62L || r.getLong("currency.id") == 62L).forEach(usd::add);
        assertEquals(2, usd.size());
        // cvtbeforedebit keeps the pre-conversion 100, which picks the debit row out of the two
        // USD rows; 100 at rate 0.14 gives a debit of 14.
        DynamicObject debitRow = usd.stream().filter(r -> r.getBigDecimal("cvtbeforedebit") != null
                && r.getBigDecimal("cvtbeforedebit").signum() > 0).findFirst().get();
        assertEquals(0, new BigDecimal("14").compareTo(debitRow.getBigDecimal("debit")));
        assertEquals(0, new BigDecimal("0.14").compareTo(debitRow.getBigDecimal("rate")));
        assertTrue(!debitRow.getBoolean("isdefaultcurrency"));
    }

    @Test
    void eachGroupMustBalanceWithinTheConfiguredTolerance() {
        // Parameter CM027 of model 1 holds the value 0.01 used as the balance tolerance.
        StandIn.row("epbs_paramsetting", "model", 1L, "number", "CM027", "value", "0.01");
        kd.fi.bcm.business.scheme.SchemeContext sctx = kd.fi.bcm.business.scheme.SchemeContext.getInstance(1L);
        com.google.common.collect.Table<String, String, List<kd.fi.bcm.business.adjust.model.IAdjustDataModel>> within = com.google.common.collect.HashBasedTable.create();
        // In within, group G1 has a debit of 100 at dseq 1 and a credit of 99.99 at dseq 2, a
        // difference of 0.01.
        within.put("G1", "1", Collections.singletonList(new kd.fi.bcm.business.adjust.model.AdjustDataCheckBM(data(1, 100, "1", 41, 81L, "100", null), sctx)));
        within.put("G1", "2", Collections.singletonList(new kd.fi.bcm.business.adjust.model.AdjustDataCheckBM(data(2, 100, "2", 41, 82L, null, "99.99"), sctx)));
        com.google.common.collect.Table<String, String, List<kd.fi.bcm.business.adjust.model.IAdjustDataModel>> beyond = com.google.common.collect.HashBasedTable.create();
        beyond.putAll(within);
        // beyond copies within, then replaces dseq 2 with a credit of 99.98, a difference of 0.02.
        beyond.put("G1", "2", Collections.singletonList(new kd.fi.bcm.business.adjust.model.AdjustDataCheckBM(data(3, 100, "2", 41, 82L, null, "99.98"), sctx)));

        // With "1", the difference of 0.01 passes and 0.02 fails; with "2" the same beyond table
        // passes.
        assertTrue(AdjustOperationHelper.checkAdjustDataBalance(1L, "1", within, 0L, false));
        assertTrue(!AdjustOperationHelper.checkAdjustDataBalance(1L, "1", beyond, 0L, false));
        assertTrue(AdjustOperationHelper.checkAdjustDataBalance(1L, "2", beyond, 0L, false));
    }
}
