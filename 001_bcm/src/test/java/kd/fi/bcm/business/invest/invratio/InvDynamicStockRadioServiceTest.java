/*
 * Tests InvDynamicStockRadioService on the InvRatioFixture model: keying stored dynamic ratio
 * rows, importing template numbers into entry rows and validating imported JSON. setUp adds change
 * type BD001 and two ratio rows for merge org 10, both held by intercompany member A: row 51 into
 * B with seqnum 5, row 52 into A with seqnum 2.
 */
package kd.fi.bcm.business.invest.invratio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.StandIn;

class InvDynamicStockRadioServiceTest {

    @BeforeEach
    void setUp() {
        InvRatioFixture.build();
        DynamicObject bd = StandIn.row("bcm_invchangetype", "id", 61L, "number", "BD001", "name", "init", "model", 1L, "enable", "1");
        for (long id = 51L; id <= 52L; id++) {
            StandIn.row("bcm_dynamicstockratio", "id", id, "model", 1L, "scenario", 2L, "year", 3L, "period", 4L,
                    "merge", 10L, "shareholder", InvRatioFixture.icA, "investeecompany", id == 51L ? InvRatioFixture.b : InvRatioFixture.a,
                    "invchangetype", bd, "level", "1", "status", "1", "seqnum", id == 51L ? 5 : 2,
                    "confirmopenscale", new BigDecimal("10"), "confirmchangescale", new BigDecimal("5"));
        }
    }

    @Test
    void storedChangesAreKeyedAndTheirTemplatesImported() {
        InvDynamicStockRadioService service = new InvDynamicStockRadioService();
        Map<String, DynamicObject> stored = service.collectRelation(1L, 3L, 2L, 4L, Collections.singletonList(10L));
        // Key merge "10", holder "A", investee "B", type "BD001" finds row 51.
        assertEquals(51L, stored.get(InvDynamicStockRadioService.generateKey("10", "A", "B", "BD001")).getLong("id"));
        // getSeq gives 5, the larger seqnum of the two rows (5 and 2).
        assertEquals(5, service.getSeq());

        JSONObject data = new JSONObject();
        // T1 exists, T2 does not; both sheet numbers name S1 entry E1, with suffixes 3 and 1.
        data.put("invelimtemplatenumbers", "T1,T2@0");
        data.put("effectnewtempnumbers", "S1|E1@3,S1|E1@1");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Unknown T2 is reported; T1 becomes a row.
        assertEquals(Collections.singleton("T2"), service.importTemplate(data, rows).p1);
        // Suffix 3 is reported while suffix 1 is accepted, so only one E1 row is added.
        assertEquals(Collections.singleton("3"), service.importNewTemplate(data, rows).p2);
        assertEquals(2, rows.size());
        // T1, given without a suffix, gets isexcept "0".
        assertEquals("0", rows.get(0).getString("isexcept"));
        assertEquals("bcm_invsheetttplentrys", rows.get(1).getString("temtype"));
    }

    @Test
    void importNeedsAllThreeRatios() {
        JSONObject data = new JSONObject();
        data.put("merge", "H");
        data.put("shareholder", "A");
        data.put("investeecompany", "B");
        data.put("invchangetype", "BD001");
        data.put("confirmopenscale", "10");
        data.put("confirmchangescale", "-5");
        List<String> messages = InvDynamicStockRadioService.jsonObjectValidateHelper(1L).doValidate(data);
        // Two messages while confirmsharescale is missing and confirmchangescale is -5; both go
        // once the share is 5 and the change becomes 5.
        assertEquals(2, messages.size(), messages.toString());
        data.put("confirmsharescale", "5");
        data.put("confirmchangescale", "5");
        assertTrue(InvDynamicStockRadioService.jsonObjectValidateHelper(1L).doValidate(data).isEmpty());
    }
}
