/*
 * Builds a model whose InternalCompany tree is ICTotal > ICEntity > {A, B}, with a ban record on A
 * effective 2024-03-01, plus year FY2024 and periods M_M01 to M_M03. It then asks ScriptDimension
 * member questions from a February context and a March context. ic() writes each tree row with a
 * longnumber chained from its parent. internalCompany() builds an Outline and a ComputingContext
 * whose scope fixes scenario, year and period before ScriptDimension.create reads them. The second
 * test deletes the CM060 row to show the ban then has no effect.
 */
package kd.fi.bcm.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * With the internal company version open (CM060), a rule's member checks on InternalCompany ask
 * BizRuleUtil for the members valid in the rule's year and period (ScriptDimension, ScriptMemberICNode):
 * IC A is banned from March 2024.
 */
class ScriptDimensionOpenICVersionTest {

    private DynamicObject model;
    private DynamicObject dimension;

    @BeforeEach
    void setUp() throws Exception {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        dimension = StandIn.row("bcm_dimension", "id", 6L, "number", "InternalCompany", "shortnumber", "I", "model", model);
        // CM060 set to "true" for model 1 turns on the per-period member check.
        StandIn.row("epbs_paramsetting", "model", 1L, "number", "CM060", "value", "true");
        DynamicObject total = ic(20L, "ICTotal", null);
        DynamicObject entity = ic(21L, "ICEntity", total);
        DynamicObject ban = new DynamicObject("forbiddenrecords");
        ban.set("forbiddentype", "0");
        ban.set("forbiddeneffdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        ic(24L, "A", entity, ban);
        ic(25L, "B", entity);
        DynamicObject part = new DynamicObject("entitypart");
        part.set("isouterorg", true);
        StandIn.row("bcm_entitymembertree", "id", 30L, "number", "A", "model", model, "isinnerorg", true, "entitypart", part);
        DynamicObject allYear = StandIn.row("bcm_fymembertree", "id", 40L, "number", "AllYear", "model", model);
        StandIn.row("bcm_fymembertree", "id", 41L, "number", "FY2024", "parent", allYear, "dseq", 1, "model", model);
        DynamicObject period = StandIn.row("bcm_periodmembertree", "id", 50L, "number", "Period", "model", model);
        // Period ids 51, 52 and 53 are M_M01, M_M02 and M_M03. internalCompany() rebuilds the
        // number from the id by subtracting 50, so 53 becomes "M_M03".
        for (int m = 1; m <= 3; m++) {
            StandIn.row("bcm_periodmembertree", "id", 50L + m, "number", "M_M0" + m, "parent", period, "dseq", m, "model", model);
        }
    }

    private DynamicObject ic(long id, String number, DynamicObject parent, DynamicObject... bans) {
        DynamicObjectCollection records = new DynamicObjectCollection();
        Collections.addAll(records, bans);
        // For example, A under ICEntity under ICTotal gets the longnumber ICTotal!ICEntity!A.
        String longNumber = parent == null ? number : parent.getString("longnumber") + "!" + number;
        // Members with ban records get storagetype "2" and the others "1"; every member aggregates
        // with "+".
        return StandIn.row("bcm_icmembertree", "id", id, "number", number, "longnumber", longNumber, "parent", parent, "aggoprt", "+",
                "storagetype", bans.length == 0 ? "1" : "2", "model", model, "forbiddenrecords", records, "dimension", dimension);
    }

    private static ScriptDimension internalCompany(long periodId) {
        Map<String, Pair<Long, String>> scope = new HashMap<>();
        scope.put("Scenario", Pair.onePair(30L, "Actual"));
        scope.put("Year", Pair.onePair(41L, "FY2024"));
        scope.put("Period", Pair.onePair(periodId, "M_M0" + (periodId - 50)));
        OlapConnection connection = new OlapConnection("M1");
        Outline outline = new Outline(connection);
        outline.setComputingContext(new ComputingContext(connection, outline, scope));
        return ScriptDimension.create("InternalCompany", connection, outline);
    }

    @Test
    void aMemberBannedInTheRulePeriodIsNoLongerBelowItsParent() {
        ScriptDimension february = internalCompany(52L);
        ScriptDimension march = internalCompany(53L);
        // February (id 52) is before the 2024-03-01 ban, so A is still a base member and a child
        // of ICEntity.
        assertEquals("true true", february.isBase("A", "ICEntity") + " " + february.isChild("A", "ICEntity"));
        // In March, A is neither base under ICEntity nor a descendant of ICTotal, while B is not
        // affected.
        assertEquals("false false true", march.isBase("A", "ICEntity") + " " + march.isDescendant("A", "ICTotal") + " " + march.isBase("B", "ICEntity"));
        // ICEntity's base members are A and B in February but only B in March.
        assertEquals("[A, B] [B]", numbers(((ScriptMember) february.__getUndefinedProperty("ICEntity")).base()) + " "
                + numbers(((ScriptMember) march.__getUndefinedProperty("ICEntity")).base()));

    }

    @Test
    void withTheVersionClosedTheTreeAloneDecides() {
        // Removing the CM060 row closes the version, so A stays base under ICEntity even in March.
        DeleteServiceHelper.delete("epbs_paramsetting", new QFilter[]{new QFilter("number", "=", "CM060")});
        assertEquals(true, internalCompany(53L).isBase("A", "ICEntity"));
    }

    /**
     * Sorts the member numbers so the result does not depend on the order base() returns, e.g.
     * "[A, B]".
     */
    private static String numbers(ScriptMember[] members) {
        return Arrays.stream(members).map(ScriptMember::getNumber).sorted().collect(Collectors.toList()).toString();
    }
}
