/*
 * Checks what GLFormulaDataProvider loads for scheme S1 of model M1 when it evaluates the
 * bcm_isformulamap rows of that scheme. setUp builds the dimensions, the base entity lists, one
 * dimension map per list and one member map per dimension map. Each test then adds formulas, and
 * sometimes ledger balance or cash-flow rows, and compares either the whole loaded set or the
 * "key" of each row. Helper order matters: scheme must exist before base rows refer to it, and
 * base and dim rows must exist before simple looks them up by id.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;

class GLFormulaDataProviderTest {

    /**
     * Shared by the helpers so that every dimension and scheme row links back to model M1.
     */
    private DynamicObject model;
    /**
     * Scheme 70, which base rows point at; single and formula rows name it only by the id 70L.
     */
    private DynamicObject scheme;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        dim(2L, "Entity");
        dim(3L, "Year");
        dim(4L, "Period");
        dim(8L, "InternalCompany");
        // Ledger product NGACC_C is the default source; otherLedger swaps in EAS to reach the
        // period-closing check and the cash-flow expansion that apply to other ledgers.
        DynamicObject gl = StandIn.row("bcm_isproduct", "id", 61L, "number", "NGACC_C");
        scheme = StandIn.row("bcm_isscheme", "id", 70L, "number", "S1", "model", model, "enable", true, "issrc", gl);
        base(101L, "Entity");
        base(102L, "Period");
        base(103L, "customer");
        base(104L, "supplier");
        base(105L, "Year");
        // Each simple/single pair maps one source list onto a target dimension and one member
        // across it, e.g. map 201 takes list 101 (Entity) onto dimension 2 and map 301 takes A01
        // to A.
        simple(201L, 101L, 2L);
        single(301L, 201L, 101L, "A01", "A");
        // Year 2024 maps to FY2024 and period 202403 to M03, the same year and period that
        // context() asks for.
        simple(202L, 105L, 3L);
        single(302L, 202L, 105L, "2024", "FY2024");
        simple(203L, 102L, 4L);
        single(303L, 203L, 102L, "202403", "M03");
        // customer and supplier both target InternalCompany (dimension 8) and both map member C1,
        // to ICA and ICB respectively.
        simple(204L, 103L, 8L);
        single(304L, 204L, 103L, "C1", "ICA");
        simple(205L, 104L, 8L);
        single(305L, 205L, 104L, "C1", "ICB");
    }

    /**
     * A value comes back as the number the provider tests for, and a zero is no row.
     */
    @Test
    void eachFormulaRowIsCalculatedUnderItsUuid() {
        // Traced: 100*2+5 = 205 and 3-1 = 2 appear under u1 and u2, while 2-2 = 0 gives no row, so
        // the set holds two entries.
        formula(401L, "u1", "100*2+5");
        formula(402L, "u2", "3-1");
        formula(403L, "u3", "2-2");
        assertEquals("[u1=205, u2=2]", load());
    }

    /**
     * customer and supplier both map onto InternalCompany and both hold member C1, which the two
     * map to different targets: the member cache must not hand supplier's C1 customer's target.
     */
    @Test
    void aFloatingMemberTakesTheTargetOfItsOwnSourceDimension() {
        // Balance of org A01, year 2024, period 3, account 1001 with customer C1 as auxiliary
        // member; the next row is the same member number under supplier.
        StandIn.row("gl_balance", "org", "A01", "year", "2024", "period", "3", "account", "1001", "endlocal", 4,
                "assgrp", entry("assgrp", "customer", entry("customer", "number", "C1")));
        StandIn.row("gl_balance", "org", "A01", "year", "2024", "period", "3", "account", "2202", "endlocal", 6,
                "assgrp", entry("assgrp", "supplier", entry("supplier", "number", "C1")));
        // The "@" in the third argument floats the auxiliary member, so the key is
        // uuid|InternalCompany|mapped target.
        formula(401L, "u1", "acct(\"\",\"\",\"1001|customer|@\",\"\",\"\",\"\",\"\")");
        formula(402L, "u2", "acct(\"\",\"\",\"2202|supplier|@\",\"\",\"\",\"\",\"\")");
        assertEquals("[u1|InternalCompany|ICA, u2|InternalCompany|ICB]", keys());
    }

    /**
     * A floating cash-flow formula of a ledger other than NGACC_C is expanded over the auxiliary
     * members the ledger holds cash flow for (not C2), those without a member mapping (C9) left out.
     */
    @Test
    void aFloatingCashFlowFormulaIsExpandedOverTheMappedMembersTheLedgerHolds() {
        // Open period 202404 is past 202403, so the closing check passes; with 202403, as in the
        // closing test, load throws instead.
        otherLedger("202404");
        // C2 is mapped to ICC but has no cash-flow row, so ICC must not appear in the result.
        single(306L, 204L, 103L, "C2", "ICC");
        StandIn.row("gl_cashflow", "org", "A01", "period", "202403", "cfitem", "CF01", "amount", 5,
                "assgrp", entry("assgrp", "customer", entry("customer", "number", "C1")));
        StandIn.row("gl_cashflow", "org", "A01", "period", "202403", "cfitem", "CF01", "amount", 7,
                "assgrp", entry("assgrp", "customer", entry("customer", "number", "C9")));
        // Only the C1 row survives the expansion: C9 has cash flow of 7 but no member map.
        formula(401L, "u3", "acctcf(\"\",\"\",\"CF01|customer|@\",\"\",\"\",\"\",\"\")");
        assertEquals("[u3|InternalCompany|ICA]", keys());
    }

    /**
     * A floating counterpart ("@") of an ICT formula takes each mapped source org; its result goes to
     * the InternalCompany member of the org it maps to, and an org without one (B) is left out.
     */
    @Test
    void aFloatingCounterpartIsEachMappedOrgThatIsAnInternalCompany() {
        // B01 maps to B, yet only A has a bcm_icmembertree row, so only A should come back.
        single(307L, 201L, 101L, "B01", "B");
        StandIn.row("bcm_icmembertree", "id", 91L, "number", "A", "name", "A", "longnumber", "A", "storagetype", "1",
                "model", model);
        // Here the "@" is the second argument of ict.
        formula(401L, "u5", "ict(\"\",\"@\",\"\",\"\",\"\",\"\",\"\")");
        assertEquals("[u5|InternalCompany|A]", keys());
    }

    @Test
    void aLedgerOtherThanNgaccMustHaveClosedThePeriodAndTheYearMustBeMapped() {
        // Open period equals the integrated period 202403, so the book has not closed it yet.
        otherLedger("202403");
        formula(401L, "u1", "1+1");
        // Org A01, year 2024 and period 03 in the message match the source members of maps 302 and
        // 303.
        assertEquals("请先结账，再进行取数。或者调整后台参数，允许在总账结账前取数。组织：A01，账簿类型：null，年份：2024，期间：03。",
                assertThrows(KDBizException.class, this::load).getMessage());
        // With year target FY2025, no map leads to FY2024; this load reports the unmapped year,
        // not the still-open period.
        update("bcm_issinglemap", 302L, "targmembnumber", "FY2025");
        assertEquals("集成选择的财年“FY2024”没有维护在维度成员映射中。", assertThrows(KDBizException.class, this::load).getMessage());
    }

    /**
     * The scheme reads a ledger other than NGACC_C whose book of org A01 is open from the period.
     */
    private void otherLedger(String openPeriod) {
        // Replaces the scheme's source with product EAS (id 62), which is not NGACC_C.
        update("bcm_isscheme", 70L, "issrc", StandIn.row("bcm_isproduct", "id", 62L, "number", "EAS"));
        StandIn.row("gl_accountbook", "org", "A01", "curperiod", openPeriod);
    }

    /**
     * The row is put back after the set so the stored row holds the change whether or not get
     * returned a copy.
     */
    private static void update(String entity, long id, String field, Object value) {
        DynamicObject row = MemoryStore.get(entity, id);
        row.set(field, value);
        MemoryStore.put(entity, row);
    }

    /**
     * Text of the loaded set, as compared in eachFormulaRowIsCalculatedUnderItsUuid.
     */
    private String load() {
        return new GLFormulaDataProvider(context()).loadData().toString();
    }

    /**
     * Collects the "key" value of each loaded row in iteration order, giving strings such as
     * "[u1|InternalCompany|ICA]".
     */
    private String keys() {
        List<Object> keys = new ArrayList<>();
        for (IRow row : new GLFormulaDataProvider(context()).loadData()) {
            keys.add(row.get("key"));
        }
        return keys.toString();
    }

    /**
     * Model 1, scene Actual, year FY2024, period M03, currency EC and one pair of org 11 (A) with
     * scheme 70 (S1); the context takes that first and only pair.
     */
    private static IntegrateContext context() {
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(1L, "M1");
        entity.setScene(20L, "Actual");
        entity.setYear(30L, "FY2024");
        entity.setPeriod(40L, "M03");
        entity.setCurrency(50L, "EC");
        entity.putCustomParam("scene", Pair.onePair(20L, "Actual"));
        entity.addOrgSchemePair(11L, "A", 70L, "S1");
        return new IntegrateContext(entity, entity.getOrgSchemePairs().get(0));
    }

    private void dim(long id, String number) {
        StandIn.row("bcm_dimension", "id", id, "number", number, "shortnumber", number, "model", model);
    }

    private void base(long id, String number) {
        StandIn.row("bcm_isbaseentlist", "id", id, "number", number, "name", number, "scheme", scheme);
    }

    /**
     * sequence reuses the id cast to int; the source and target entries are read by id, so a
     * missing base or dim row leaves a null in them.
     */
    private void simple(long id, long baseId, long dimId) {
        StandIn.row("bcm_isdimmap", "id", id, "scheme", scheme, "sequence", (int) id, "mappedtype", "1",
                "isdimmapsrcentry", entries(entry("isdimmapsrcentry", "srcdimension", MemoryStore.get("bcm_isbaseentlist", baseId))),
                "isdimmaptargentry", entries(entry("isdimmaptargentry", "tagdimension", MemoryStore.get("bcm_dimension", dimId))));
    }

    /**
     * The entry repeats the source member with srcmembid 0L and seq 1; scope is 1 for all these
     * maps.
     */
    private static void single(long id, long dimMapId, long baseId, String src, String target) {
        StandIn.row("bcm_issinglemap", "id", id, "schemeid", 70L, "dimmapid", dimMapId, "scope", 1,
                "srcmembnumber", src, "targmembnumber", target, "issinglemapentry", entries(
                        entry("issinglemapentry", "srcdim", baseId, "srcmemnumber", src, "srcmembid", 0L, "seq", 1)));
    }

    /**
     * dimmapid 0L ties the formula to no dimension map.
     */
    private static void formula(long id, String uuid, String expression) {
        StandIn.row("bcm_isformulamap", "id", id, "schemeid", 70L, "dimmapid", 0L, "uuid", uuid, "expression", expression);
    }

    /**
     * Reads name/value pairs; an odd count ends in ArrayIndexOutOfBoundsException at nameValues[i
     * + 1], a non-String name in ClassCastException.
     */
    private static DynamicObject entry(String entity, Object... nameValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    private static DynamicObjectCollection entries(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }
}
