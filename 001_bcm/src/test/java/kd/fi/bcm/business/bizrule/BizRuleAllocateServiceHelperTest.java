/*
 * Tests preDefaultRecord for a CM model. With preset templates BS, CF and PL and preset rules 01
 * to 03, it must store one allocation row per template, pairing the templates with the rules in
 * order. A model with no preset template is refused with a KDBizException.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

class BizRuleAllocateServiceHelperTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // Kept as a field so that the template and rule rows of each test can point at the same
        // model.
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
    }

    @Test
    void eachPresetTemplateGetsItsPresetRule() {
        StandIn.row("bcm_templateentity", "id", 11L, "number", "BS", "model", model);
        StandIn.row("bcm_templateentity", "id", 12L, "number", "CF", "model", model);
        StandIn.row("bcm_templateentity", "id", 13L, "number", "PL", "model", model);
        StandIn.row("bcm_bizruleentity", "id", 21L, "number", "PresetRule01", "model", model);
        StandIn.row("bcm_bizruleentity", "id", 22L, "number", "PresetRule02", "model", model);
        StandIn.row("bcm_bizruleentity", "id", 23L, "number", "PresetRule03", "model", model);

        BizRuleAllocateServiceHelper.preDefaultRecord(model, ApplicationTypeEnum.CM);

        // Collectors.toMap throws on a duplicate key, so this line also checks that no template
        // received two allocation rows.
        Map<Long, Long> ruleByTemplate = QueryServiceHelper.query("bcm_brallocateentity", "template, bizrule", null).stream()
                .collect(Collectors.toMap(row -> row.getLong("template"), row -> row.getLong("bizrule")));
        // CF is the second template and gets the second rule, PL the third (the switch had them swapped).
        assertEquals(21L, ruleByTemplate.get(11L));
        assertEquals(22L, ruleByTemplate.get(12L));
        assertEquals(23L, ruleByTemplate.get(13L));
    }

    @Test
    void aModelWithoutPresetTemplatesIsRefused() {
        // Only a rule exists here; the model has no template.
        StandIn.row("bcm_bizruleentity", "id", 21L, "number", "PresetRule01", "model", model);
        KDBizException e = assertThrows(KDBizException.class, () -> BizRuleAllocateServiceHelper.preDefaultRecord(model, ApplicationTypeEnum.CM));
        // The message is compared exactly, including its closing full stop.
        assertEquals("无预置模板。", e.getMessage());
    }
}
