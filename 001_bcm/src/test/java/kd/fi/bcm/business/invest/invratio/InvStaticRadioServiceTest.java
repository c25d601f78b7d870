/*
 * Tests InvStaticRadioService on the InvRatioFixture model: keying stored relations, importing
 * template numbers, and validating JSON and built rows. setUp stores relation 41 under H with
 * intercompany A holding 60 of B, type "1" and relaseq 3. Imports report unknown numbers and
 * suffixes as warnings and add one entry row per accepted template.
 */
package kd.fi.bcm.business.invest.invratio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;

class InvStaticRadioServiceTest {

    @BeforeEach
    void setUp() {
        InvRatioFixture.build();
        StandIn.row("bcm_invrelation", "id", 41L, "model", 1L, "scenario", 2L, "year", 3L, "period", 4L,
                "orgunit", InvRatioFixture.h, "shareholder", InvRatioFixture.icA, "investeecompany", InvRatioFixture.b,
                "invrelatype", "1", "confirmscale", new BigDecimal("60"), "relaseq", 3, "isdelete", "0");
    }

    /**
     * Imported JSON for merge org H with relation type "1"; holder, investee and scale vary.
     */
    private static JSONObject row(String holder, String investee, String scale) {
        JSONObject json = new JSONObject();
        json.put("orgunit", "H");
        json.put("shareholder", holder);
        json.put("investeecompany", investee);
        json.put("invrelatype", "1");
        json.put("confirmscale", scale);
        return json;
    }

    @Test
    void importedRowsFindTheStoredRelationAndItsTemplates() {
        InvStaticRadioService service = new InvStaticRadioService();
        Map<String, DynamicObject> stored = service.collectRelation(1L, 3L, 2L, 4L, Collections.singletonList(10L));
        JSONObject data = row("A", "B", "70");
        // The key is built from the JSON, so holder A into B finds relation 41 though the scale
        // differs (70 vs 60).
        assertEquals(41L, stored.get(InvStaticRadioService.generateKey(data)).getLong("id"));
        // Relation type "1" maps to the relaseq 3 of relation 41.
        assertEquals(Integer.valueOf(3), service.getRelationType2Seq().get("1"));
        assertEquals("Direct", service.getRelationTypeNumber2Name().get("1"));

        JSONObject templates = new JSONObject();
        // T1@1 is accepted, T9 is unknown and T1@7 has suffix 7.
        templates.put("number", "T1@1,T9,T1@7");
        data.put("invelimtemplate", templates);
        // Only S1|E1@0 is valid: E9 is not an entry of S1, S1E1 lacks the bar, and S2 expired
        // before FY2025 M01.
        data.put("effectnewtempnumbers", "S1|E1@0,S1|E9@0,S1E1,S2|E2@0");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Pair<Set<String>, Set<String>> warn = service.importTemplate(data, rows);
        Pair<Set<String>, Set<String>> warnNew = service.importNewTemplate(data, rows);
        assertEquals(Collections.singleton("T9"), warn.p1);
        assertEquals(Collections.singleton("7"), warn.p2);
        // Invalid sheet numbers come back whole, suffix included.
        assertEquals(new java.util.HashSet<>(Arrays.asList("S1|E9@0", "S1E1", "S2|E2@0")), warnNew.p1);
        assertEquals(2, rows.size());
        // Row 0 is template T1 (71) with isexcept "1" from its @1 suffix.
        assertEquals(71L, rows.get(0).getLong("temp"));
        assertEquals("1", rows.get(0).getString("isexcept"));
        assertEquals(91L, rows.get(1).getLong("temp"));
        // Row 1 is entry E1 (91), grouped under sheet S1's group 5.
        assertEquals(5L, rows.get(1).getLong("group"));
    }

    @Test
    void importChecksRatiosOrgsAndRepeats() {
        InvValidateHelper<JSONObject> helper = InvStaticRadioService.jsonObjectValidateHelper(1L);
        assertTrue(helper.doValidate(row("A", "B", "70")).isEmpty());
        // Unknown orgs Z and Z plus scale 120 give four messages, the first naming 120.
        List<String> bad = helper.doValidate(row("Z", "Z", "120"));
        assertEquals(4, bad.size(), bad.toString());
        assertTrue(bad.get(0).contains("120"));
        // the same relation a second time
        assertEquals(1, helper.doValidate(row("A", "B", "50")).size());
    }

    @Test
    void builtRowsNeedTheirMembers() {
        DynamicObject built = new DynamicObject("bcm_invrelation");
        built.set("invrelatype", "1");
        built.set("shareholder", 21L);
        // Type "1" with only a shareholder yields one message; type "4" with the same fields
        // yields none.
        assertEquals(1, InvStaticRadioService.dynObjectValidateHelper(1L).doValidate(built).size());
        built.set("invrelatype", "4");
        assertTrue(InvStaticRadioService.dynObjectValidateHelper(1L).doValidate(built).isEmpty());
    }
}
