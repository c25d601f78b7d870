/*
 * Checks how ShieldRuleBulider turns a comma-separated list of dimension short numbers into an
 * aggregation shield rule for a model. setUp seeds model M1 with four dimensions (E, A, P and S in
 * dseq order) and one account member, 1001. Each test asks the builder for a rule id and inspects
 * the bcm_aggshieldrule rows. After save, it reads back what the cube connection reports through
 * getAggShieldRules. Rule ids come from getShieldRule and are passed unchanged to save, so save
 * relies on an earlier getShieldRule call.
 */
package kd.fi.bcm.business.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.StandIn;

class ShieldRuleBuliderTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "name", "Entity", "shortnumber", "E", "dseq", 1, "model", model);
        StandIn.row("bcm_dimension", "id", 6L, "number", "Account", "name", "Account", "shortnumber", "A", "dseq", 2, "model", model);
        StandIn.row("bcm_dimension", "id", 7L, "number", "Period", "name", "Period", "shortnumber", "P", "dseq", 3, "model", model);
        StandIn.row("bcm_dimension", "id", 8L, "number", "Scenario", "name", "Scenario", "shortnumber", "S", "dseq", 4, "model", model);
        StandIn.row("bcm_accountmembertree", "id", 41L, "number", "1001", "model", model);
    }

    /**
     * Reads the cube's rule list for M1 by calling the getAggShieldRules function with empty
     * parameters, then parses its result string as a JSON array.
     */
    private static JSONArray rules() {
        return JSON.parseArray(new OlapConnection("M1").executeFunction("getAggShieldRules", new PropertyBag()).get("result"));
    }

    @Test
    void ruleIsCreatedOnceInSortedOrderPushedToTheCubeAndBoundToTheMember() {
        ShieldRuleBulider builder = new ShieldRuleBulider(1L);
        long ruleId = builder.getShieldRule(6L, "P,E");
        // The same dimensions in another order, with a trailing comma, must give back the same id.
        // Both "P,E" and "E,P," are stored as the sorted "E,P", so only one rule row exists.
        assertEquals(ruleId, builder.getShieldRule(6L, "E,P,"));
        assertEquals(1, MemoryStore.rows("bcm_aggshieldrule").size());
        assertEquals("E,P", MemoryStore.rows("bcm_aggshieldrule").get(0).getString("rule"));

        builder.save(6L, 41L, ruleId);
        JSONObject rule = rules().getJSONObject(0);
        // The cube rule name joins the short numbers without a separator, so E and P give "EP".
        // Dimensions are listed by full number, and the member is written as dimension number, a
        // dot and member number.
        assertEquals("EP", rule.getString("name"));
        assertEquals("[\"Entity\",\"Period\"]", rule.getJSONArray("dimensions").toJSONString());
        assertEquals("[\"Account.1001\"]", rule.getJSONArray("members").toJSONString());
        assertEquals(1, MemoryStore.rows("bcm_aggshieldruledis").size());
    }

    @Test
    void allOtherDimensionsShareTheOtherRuleOutsideTheCubeAndNoneGivesZero() {
        ShieldRuleBulider builder = new ShieldRuleBulider(1L);
        // A list of only separators names no dimension, and the builder returns 0 instead of
        // creating a rule.
        assertEquals(0, builder.getShieldRule(6L, ",,"));
        // S, E and P are every dimension except Account (id 6), which owns the rule, so the row is
        // numbered "other" and no cube rule of that name is created.
        builder.getShieldRule(6L, "S,E,P");
        assertEquals("other", MemoryStore.rows("bcm_aggshieldrule").get(0).getString("number"));
        assertFalse(OlapServiceHelper.existAggShieldRule("M1", "other"));

        // Saving with rule id 0 writes neither a binding row nor a cube rule.
        builder.save(6L, 41L, 0L);
        assertTrue(MemoryStore.rows("bcm_aggshieldruledis").isEmpty());
        assertTrue(rules().isEmpty());
    }
}
