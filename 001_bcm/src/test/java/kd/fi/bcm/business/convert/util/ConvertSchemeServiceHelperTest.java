/*
 * Tests ConvertSchemeServiceHelper in two areas: the currency path an org converts along to reach
 * its parent's currency, and the base convert formula with its audit trails. setUp builds model M1
 * with Entity and Currency dimensions, currencies CNY (31) and USD (32), and an entity tree Entity
 * → G (USD) → A (CNY) and B (USD), plus RatePreset flagged as exchange rate. It stores one rate
 * for Actual, FY2024 and M01, held on RatePreset, from a source member numbered CNY to target USD.
 * baseData fixes model 1 with those three members.
 */
package kd.fi.bcm.business.convert.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.StandIn;

class ConvertSchemeServiceHelperTest {

    private DynamicObject model;
    private BaseData baseData;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "membermodel", "bcm_entitymembertree", "model", model);
        StandIn.row("bcm_dimension", "id", 6L, "number", "Currency", "membermodel", "bcm_currencymembertree", "model", model);
        member("bcm_currencymembertree", 31L, "CNY", null);
        member("bcm_currencymembertree", 32L, "USD", null);
        // The rate's source refers to this process member numbered CNY, while its target refers to
        // the currency member USD.
        member("bcm_processmembertree", 21L, "CNY", null);
        member("bcm_entitymembertree", 10L, "Entity", null);
        member("bcm_entitymembertree", 11L, "G", 10L, "currency", ref("bcm_currencymembertree", 32L));
        member("bcm_entitymembertree", 12L, "A", 11L, "currency", ref("bcm_currencymembertree", 31L));
        member("bcm_entitymembertree", 13L, "B", 11L, "currency", ref("bcm_currencymembertree", 32L));
        member("bcm_entitymembertree", 19L, "RatePreset", 10L, "isexchangerate", true);
        StandIn.row("bcm_exchagerate", "id", 101L, "model", model, "scene", 2L, "fy", 3L, "period", 4L,
                "entity", ref("bcm_entitymembertree", 19L), "source", ref("bcm_processmembertree", 21L),
                "target", ref("bcm_currencymembertree", 32L), "periodend", new BigDecimal("0.14"));
        baseData = new BaseData(1L, SimpleItem.newOne(2L, "Actual"), SimpleItem.newOne(3L, "FY2024"), SimpleItem.newOne(4L, "M01"));
    }

    /**
     * The parent is stored as an id, with 0 for a root. Extra name/value pairs are appended after
     * the standard fields, and the array alternates field names and values.
     */
    private void member(String entity, long id, String number, Long parent, Object... more) {
        List<Object> values = new ArrayList<>();
        Collections.addAll(values, "id", id, "number", number, "name", number, "longnumber", number, "model", model, "parent", parent == null ? 0L : parent);
        Collections.addAll(values, more);
        StandIn.row(entity, values.toArray());
    }

    private static DynamicObject ref(String entity, long id) {
        // Rows must be stored before ref is called, since it reads back what the store holds for
        // that id.
        return MemoryStore.get(entity, id);
    }

    @Test
    void orgConvertPathRunsFromOrgCurrencyToParentCurrency() {
        // A (CNY) under G (USD): the org's currency, then the parent's, both by number.
        PairList<Long, String> path = ConvertSchemeServiceHelper.getOrgConvertPath(baseData, 12L);
        // A converts from its own CNY (31) to G's USD (32), each taken by number.
        assertEquals("[(31,CNY), (32,USD)]", pairs(path));
        // G's parent is the root Entity: nothing to convert into.
        assertTrue(ConvertSchemeServiceHelper.getOrgConvertPath(baseData, 11L).toList().isEmpty());
        // B already keeps its parent's currency.
        assertTrue(ConvertSchemeServiceHelper.getOrgConvertPath(baseData, 13L).toList().isEmpty());
    }

    @Test
    void orgConvertPathIsEmptyWithoutRatesAndFailsOnUnknownCurrency() {
        // D's currency is no member of the model's currency dimension.
        DynamicObject other = StandIn.row("bcm_model", "id", 2L, "number", "M2");
        DynamicObject xxx = StandIn.row("bcm_currencymembertree", "id", 39L, "number", "XXX", "model", other);
        member("bcm_entitymembertree", 15L, "D", 11L, "currency", xxx);
        // No rates in period M02: the org does not convert.
        BaseData m02 = new BaseData(1L, SimpleItem.newOne(2L, "Actual"), SimpleItem.newOne(3L, "FY2024"), SimpleItem.newOne(5L, "M02"));
        assertTrue(ConvertSchemeServiceHelper.getOrgConvertPath(m02, 12L).toList().isEmpty());
        // The message names the unknown currency number, XXX.
        KDBizException e = assertThrows(KDBizException.class, () -> ConvertSchemeServiceHelper.getOrgConvertPath(baseData, 15L));
        assertTrue(e.getMessage().contains("XXX"), e.getMessage());
    }

    @Test
    void baseConvertFormulaReadsItsAuditTrailsOrDefaults() {
        // With no formula row for model 1 and scenario 0, the defaults are balance 1, profit and
        // loss 2, and no convert audit trail.
        BaseConvertFormula none = ConvertSchemeServiceHelper.getBaseConvertFormula(1L, 0L);
        assertEquals(1, none.getBalance());
        assertEquals(2, none.getProfitloss());
        assertNull(none.getConvertAudittrial());

        // Only ATCvt is referenced by the formula row, yet the helper still reports TraDif as the
        // difference audit trail.
        DynamicObject at = StandIn.row("bcm_audittrialmembertree", "id", 61L, "number", "ATCvt", "model", model, "storagetype", "1");
        StandIn.row("bcm_audittrialmembertree", "id", 62L, "number", "TraDif", "model", model, "storagetype", "1");
        // Scenario 0 matches the 0L argument, so this row replaces the defaults read earlier.
        StandIn.row("bcm_basecvtformula", "id", 71L, "model", model, "scenario", 0L, "balance", 1, "profitloss", 2, "rights", 3,
                "convertmodel", "1", "convertaudittrial", at);
        BaseConvertFormula formula = ConvertSchemeServiceHelper.getBaseConvertFormula(1L, 0L);
        assertEquals(3, formula.getRights());
        assertEquals("ATCvt", formula.getConvertAudittrial());
        assertEquals("TraDif", formula.getCvtDiffAudittrial());
    }

    /**
     * Each pair renders as "(p1,p2)" and the list joins them, for example "[(31,CNY), (32,USD)]".
     */
    private static String pairs(PairList<Long, String> path) {
        List<String> list = new ArrayList<>();
        path.forEach(p -> list.add("(" + p.p1 + "," + p.p2 + ")"));
        return list.toString();
    }
}
