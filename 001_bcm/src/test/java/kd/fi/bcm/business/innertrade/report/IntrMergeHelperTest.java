/*
 * Checks three intercompany helpers against IntrFixture data. generateData pairs seller and buyer
 * rows of template 601 into merged rows with DIFF, processIntrData collapses rule data on the
 * unique key, and the common-parent lookup works on '!'-separated long numbers. Each test starts
 * from IntrFixture.load through @BeforeEach.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.MapInitHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntrMergeHelperTest {

    @BeforeEach
    void setUp() {
        IntrFixture.load();
    }

    @Test
    void mergesEachSellerRowWithItsBuyerRowAndCalculatesTheDifference() {
        // A sells D1 to B for 100, and B records it as 90. D2 is a sale of 5 with no buyer row.
        IntrFixture.tradeRow("S1", "A", "B", "D1", "100");
        IntrFixture.tradeRow("P1", "B", "A", "D1", "90");
        IntrFixture.tradeRow("S1", "A", "B", "D2", "5");

        // Merges at group G for Actual, FY2025 and M01 in CNY, the members whose ids IntrFixture
        // defines.
        IntrMergeResult result = IntrMergeHelper.generateData(new IntrMergeParam(Pair.onePair(IntrFixture.MODEL, "M1"),
                IntrFixture.TMPL, Tuple.create(IntrFixture.G, "G", "G"), Pair.onePair(IntrFixture.SCENE, "Actual"),
                Pair.onePair(IntrFixture.YEAR, "FY2025"), Pair.onePair(IntrFixture.PERIOD, "M01"),
                Pair.onePair(IntrFixture.CNY, "CNY")));

        assertTrue(result.isSuccess(), result.getMessage());
        List<IntrRow> rows = result.getTable().getRows();
        // One merged row per document: D1 joined on DOC, and D2 standing alone.
        assertEquals(2, rows.size());
        assertEquals("D1", rows.get(0).getData().get("DOC"));
        // DIFF = seller.AMT - buyer.AMT = 100 - 90 = 10. compareTo is used so that the scale does
        // not matter.
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) rows.get(0).getData().get("DIFF")));
        // D2 has no buyer row, and its DIFF is the seller's 5.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) rows.get(1).getData().get("DIFF")));
    }

    @Test
    void ruleDataCollapsesOnTheUniqueKeyAndReplacesTheStoredRow() {
        // A row already stored for MG at group G under process ADJ with amount 1, which the
        // incoming data is expected to replace.
        DynamicObject stored = IntrFixture.tradeRow("MG", "A", "B", "D1", "1");
        stored.set("process", "ADJ");
        stored.set("org", "G");
        MemoryStore.put("bcm_extenddata_bus", stored);
        // Amounts 1 and 1.0 differ only in scale. The third row, with internal company X and
        // amount 2, differs in its key. Only one of the three is expected back.
        List<DynamicObject> datas = new ArrayList<>();
        datas.add(copy(stored, "1"));
        datas.add(copy(stored, "1.0"));
        datas.add(copy(stored, "2"));
        datas.get(2).set("internalcompany", "X");
        Map<String, String> dims = MapInitHelper.ofMap(PresetConstant.ENTITY_DIM, "G", PresetConstant.SCENE_DIM, "Actual",
                PresetConstant.FY_DIM, "FY2025", PresetConstant.PERIOD_DIM, "M01", PresetConstant.CURRENCY_DIM, "CNY");

        List<DynamicObject> kept = IntrBizRuleHelper.processIntrData(datas, IntrFixture.MODEL, dims, "MG", IntrFixture.TMPL);

        assertEquals(1, kept.size());
        // The stored row's id no longer appears, so processIntrData removed it.
        assertFalse(MemoryStore.rows("bcm_extenddata_bus").stream().anyMatch(r -> r.getLong("id") == stored.getLong("id")));
    }

    @Test
    void theCommonParentOfTwoOrgsIsTheirLastSharedAncestor() {
        // The shared prefix of G!A and G!B!B1 is G. When one org lies under the other, as with G!A
        // and G!A!A1, the answer is still G, not A.
        assertEquals("G", IntrEntityHelper.getCommonParentEntity("G!A", "G!B!B1"));
        assertEquals("G", IntrEntityHelper.getCommonParentEntity("G!A", "G!A!A1"));
        assertTrue(IntrEntityHelper.checkCommonParentEntity("G!A", "G!A!A1", "G!A!A2"));
    }

    /**
     * Copies only dimension and key columns, so numext2 and sid stay unset, then sets id 0 and the
     * given amount.
     */
    private static DynamicObject copy(DynamicObject source, String amount) {
        DynamicObject data = new DynamicObject("bcm_extenddata_bus");
        for (String key : new String[] {"modelnumber", "datamodel", "extendsgroup", "org", "scenario", "year", "period",
                "currency", "process", "audittrail", "entity", "internalcompany", "txtext1"}) {
            data.set(key, source.get(key));
        }
        data.set("id", 0L);
        data.set("numext1", new BigDecimal(amount));
        return data;
    }
}
