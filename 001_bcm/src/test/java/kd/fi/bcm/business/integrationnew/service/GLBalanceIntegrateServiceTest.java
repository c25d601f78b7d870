/*
 * Checks general-ledger balance integration through IntegrateDispatcher2.submitTaskDistribute. The
 * gl_balance rows of org A are mapped by scheme S1, whose source is product NGACC_C, to cube cells
 * of model M1, and the outcome is recorded in bcm_isschemeexecuterec. setUp adds dimension map 201
 * and dimension map 202. Map 201 is a combined map from the sources AccountView, ChangeType and
 * customer to the targets Account and ChangeType. Map 202 is a single map from customer to
 * InternalCompany, with an exact rule C1 → ICA and a pattern rule C% → ICOther. Each test adds
 * combined rows and balances, runs the dispatcher, and reads the cube back through cells.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class GLBalanceIntegrateServiceTest {

    private DynamicObject model;
    private DynamicObject scheme;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        dim(6L, "Account");
        dim(7L, "ChangeType");
        dim(8L, "InternalCompany");
        dim(9L, "Currency");
        // 2202 is the only Account member registered in the cube, so it is the only account a "*"
        // target can land on.
        StandIn.row("bcm_accountmembertree", "id", 60L, "number", "2202", "name", "2202", "longnumber", "2202",
                "storagetype", "1", "model", model);
        DynamicObject gl = StandIn.row("bcm_isproduct", "id", 61L, "number", "NGACC_C");
        scheme = StandIn.row("bcm_isscheme", "id", 70L, "number", "S1", "model", model, "enable", true, "issrc", gl);
        base(101L, "AccountView");
        base(102L, "ChangeType");
        base(103L, "customer");
        // Map 201 (type "3") has three sources and sends AccountView (base 101) to Account and
        // ChangeType (base 102) to ChangeType.
        StandIn.row("bcm_isdimmap", "id", 201L, "scheme", scheme, "sequence", 1, "mappedtype", "3",
                "isdimmapsrcentry", entries("isdimmapsrcentry", src(101L), src(102L), src(103L)),
                "isdimmaptargentry", entries("isdimmaptargentry", targ(6L, 101L), targ(7L, 102L)));
        // Map 202 (type "1") targets InternalCompany with no source base entry; targ passes null
        // for id 0.
        StandIn.row("bcm_isdimmap", "id", 202L, "scheme", scheme, "sequence", 2, "mappedtype", "1",
                "isdimmapsrcentry", entries("isdimmapsrcentry", src(103L)),
                "isdimmaptargentry", entries("isdimmaptargentry", targ(8L, 0L)));
        // The exact rule C1 (scope 1) comes before the pattern C% (scope 3); customer C7 matches
        // only the pattern and so gets ICOther.
        single(301L, 202L, 1, "C1", "ICA");
        single(302L, 202L, 3, "C%", "ICOther");
    }

    @Test
    void theDispatcherCollectsTheLedgerBalancesIntoTheCube() {
        // Account 1001 has a row with target A1001; account 6001 has none, so its balance is not
        // written.
        combine(401L, false, "1001", 1, "EndAll|x", "A1001");
        balance("1001", "USD", "700.5", "100", "C1");
        balance("6001", "CNY", "9", "9", "C1");
        run();
        // The USD balance gives two cells: local 700.5 under EC and foreign 100 under OC, both
        // with ICA from customer C1.
        assertEquals("{A1001|CLOSE|EC|ICA=700.5, A1001|CLOSE|OC|ICA=100}", cells().toString());
        // Collect status "1" is recorded for the successful run.
        assertEquals("1", MemoryStore.rows("bcm_isschemeexecuterec").get(0).getString("collectstatus"));
    }

    @Test
    void aNegatedRangeRowWithAStarTargetTakesTheAccountAndTheLikeMappingWhenNoExactOne() {
        // A negated range row (scope 2, 2201 to 2299) with target "*": 2202 falls inside it and
        // keeps its own account with amount −250; 2300 is outside and is dropped.
        combine(402L, true, "2201,2299", 2, 0, "endlocal", "*");
        balance("2202", "CNY", "250", "250", "C7");
        balance("2300", "CNY", "5", "5", "C7");
        run();
        assertEquals("{2202|CLOSE|EC|ICOther=-250}", cells().toString());
    }

    @Test
    void anIgnoredOrUnknownTargetMemberIsMatchedButNotWritten() {
        // 1001 matches a row whose target is IGNORE, and 1002 a "*" row with no cube member named
        // 1002, so neither balance writes a cell.
        combine(401L, false, "1001", 1, "endlocal", "IGNORE");
        combine(403L, false, "1002", 1, "endlocal", "*");
        balance("1001", "CNY", "1", "1", "C1");
        balance("1002", "CNY", "2", "2", "C1");
        run();
        assertEquals("{}", cells().toString());
    }

    @Test
    void anAccountSpecificRowWinsOverTheOtherRowsOfTheAccount() {
        // Both rows match 1001; the row with priority 999 wins, so its target High and its fetch
        // endlocal give EC = 70.
        combine(401L, false, "1001", 1, 999, "endlocal", "High");
        combine(402L, false, "1001", 1, "endfor", "Other");
        balance("1001", "USD", "70", "10", "C1");
        run();
        assertEquals("{High|CLOSE|EC|ICA=70}", cells().toString());
    }

    @Test
    void originalCurrencyMappingIsRefusedWhileTheModelHasItOff() {
        // Adding a map from a Currency source to the Currency dimension asks for original-currency
        // data, which this model does not allow.
        base(104L, "Currency");
        StandIn.row("bcm_isdimmap", "id", 203L, "scheme", scheme, "sequence", 3, "mappedtype", "1",
                "isdimmapsrcentry", entries("isdimmapsrcentry", src(104L)),
                "isdimmaptargentry", entries("isdimmaptargentry", targ(9L, 0L)));
        combine(401L, false, "1001", 1, "endlocal", "A1001");
        balance("1001", "USD", "70", "10", "C1");
        run();
        DynamicObject rec = MemoryStore.rows("bcm_isschemeexecuterec").get(0);
        // Status "2" and the refusal message are recorded, and no cell is written.
        assertEquals("2", rec.getString("collectstatus"));
        assertEquals("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据。", rec.getString("message"));
        assertEquals("{}", cells().toString());
    }

    @Test
    void aPassedCheckOnlyRunCollectsAndRecordsNothing() {
        combine(401L, false, "1001", 1, "endlocal", "A1001");
        balance("1001", "CNY", "70", "70", "C1");
        // With checkOnly true, a run that passes its check records nothing and writes nothing.
        run(true);
        assertEquals(0, MemoryStore.rows("bcm_isschemeexecuterec").size());
        assertEquals("{}", cells().toString());
    }

    private void run() {
        run(false);
    }

    private void run(boolean checkOnly) {
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(1L, "M1");
        entity.setScene(20L, "Actual");
        entity.setYear(30L, "FY2024");
        entity.setPeriod(40L, "M03");
        entity.setCurrency(50L, "EC");
        // Org A (id 11) is paired with scheme S1 (id 70), the scheme whose maps setUp registered.
        entity.addOrgSchemePair(11L, "A", 70L, "S1");
        IntegrateDispatcher2.submitTaskDistribute(entity, true, checkOnly, null);
    }

    /** Account|ChangeType|Currency|InternalCompany -> money of the cells of org A. */
    private static Map<String, String> cells() {
        // An empty filter list reads every fmoney cell of M1.
        CellSet cells = new OlapConnection("M1").query(new String[]{"fmoney"}, new ArrayList<>());
        Map<String, String> out = new TreeMap<>();
        for (String[] members : cells.getMembers()) {
            // Members are keyed by dimension name, so the key does not depend on the cube's
            // dimension order.
            Map<String, String> byDim = new TreeMap<>();
            for (int i = 0; i < members.length; i++) {
                byDim.put(cells.getDimensions()[i], members[i]);
            }
            // Amounts are normalised (700.50 becomes 700.5), and the TreeMap makes toString
            // stable.
            out.put(byDim.get("Account") + "|" + byDim.get("ChangeType") + "|" + byDim.get("Currency") + "|"
                    + byDim.get("InternalCompany"), new java.math.BigDecimal(cells.get(members, "fmoney").toString())
                    .stripTrailingZeros().toPlainString());
        }
        return out;
    }

    private void dim(long id, String number) {
        StandIn.row("bcm_dimension", "id", id, "number", number, "shortnumber", number, "model", model);
    }

    private void base(long id, String number) {
        StandIn.row("bcm_isbaseentlist", "id", id, "number", number, "name", number, "scheme", scheme);
    }

    private static DynamicObject src(long baseId) {
        // Looks up the base entry by id; the entry must already be registered by base.
        return entry("isdimmapsrcentry", "srcdimension", MemoryStore.get("bcm_isbaseentlist", baseId));
    }

    private static DynamicObject targ(long dimId, long baseId) {
        // A base id of 0 leaves the target without a source dimension, as in map 202.
        return entry("isdimmaptargentry", "tagdimension", MemoryStore.get("bcm_dimension", dimId),
                "srcdimension", baseId == 0L ? null : MemoryStore.get("bcm_isbaseentlist", baseId));
    }

    private static void single(long id, long dimMapId, int scope, String src, String target) {
        // The single entry's source dimension 103 is customer, and its member number equals the
        // rule's own source number.
        StandIn.row("bcm_issinglemap", "id", id, "schemeid", 70L, "dimmapid", dimMapId, "scope", scope,
                "srcmembnumber", src, "targmembnumber", target, "issinglemapentry", entries("issinglemapentry",
                        entry("issinglemapentry", "srcdim", 103L, "srcmemnumber", src, "srcmembid", 0L, "seq", 1)));
    }

    private static void combine(long id, boolean negate, String account, int scope, String fetch, String target) {
        // The default priority is 0.
        combine(id, negate, account, scope, 0, fetch, target);
    }

    /**
     * A combined row: the account item (scope; members joined by ","), the fetch type, target
     * Account and ChangeType CLOSE.
     */
    private static void combine(long id, boolean negate, String accounts, int scope, int priority, String fetch, String target) {
        DynamicObjectCollection srcs = entries("iscombinesrcentry");
        int seq = 0;
        // Each comma-separated account becomes its own entry: "2201,2299" gives seq 1 and 2, and
        // the fetch entry then takes seq 3.
        for (String account : accounts.split(",")) {
            srcs.add(entry("iscombinesrcentry", "srcdim", 101L, "srcmemnumber", account, "scope", scope, "priority", priority, "seq", ++seq));
        }
        // The fetch type always comes last, read from the ChangeType base entry 102 with scope 1.
        srcs.add(entry("iscombinesrcentry", "srcdim", 102L, "srcmemnumber", fetch, "scope", 1, "priority", 0, "seq", ++seq));
        StandIn.row("bcm_iscombinemap", "id", id, "schemeid", 70L, "dimmapid", 201L, "isnegate", negate,
                "iscombinesrcentry", srcs,
                "iscombinetargentry", entries("iscombinetargentry",
                        entry("iscombinetargentry", "tagdim", 6L, "targmembnumber", target),
                        entry("iscombinetargentry", "tagdim", 7L, "targmembnumber", "CLOSE")));
    }

    private static void balance(String account, String currency, String local, String foreign, String customer) {
        // The customer number nested in assgrp is what the single map matches against C1 or C%.
        DynamicObject assgrp = entry("assgrp", "customer", entry("customer", "number", customer));
        // Only rows for FY2024/M03 of org A match the run that run starts.
        StandIn.row("gl_balance", "org", "A", "year", "FY2024", "period", "M03", "account", account, "currency", currency,
                "booktype", "1", "endlocal", new java.math.BigDecimal(local), "endfor", new java.math.BigDecimal(foreign),
                "assgrp", assgrp);
    }

    private static DynamicObject entry(String entity, Object... nameValues) {
        DynamicObject row = new DynamicObject(entity);
        // Names and values alternate; an odd count throws ArrayIndexOutOfBoundsException at the
        // last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    private static DynamicObjectCollection entries(String entity, DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }
}
