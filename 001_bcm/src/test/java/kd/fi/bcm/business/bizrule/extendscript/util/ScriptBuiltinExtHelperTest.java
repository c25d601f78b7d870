/*
 * Runs extension rule scripts through ExtRuleFixture and checks what ends up in the store. It
 * covers reading, updating, inserting and saving XM1 rows; refusing a field the model lacks;
 * equity rows stored per account of a holding relation; column sums split by audit trail; and
 * parsing of when conditions. Each test starts from a fresh fixture built by setUp.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.model.WhenFilterItem;

class ScriptBuiltinExtHelperTest {

    @BeforeEach
    void setUp() {
        ExtRuleFixture.setUp();
    }

    @Test
    void aRuleReadsSetsInsertsAndSavesExtensionRows() {
        // Runs as entity A (id 11) with no execute type. The script logs the amounts, sets Amount
        // to 20 on the row whose Remark is 'loan b', inserts a row, saves, and logs again.
        String error = ExtRuleFixture.run(ExtRuleFixture.param(11L, "A", null),
                "var x = XDM.XM1; log(x.getColValue('Amount').join(','));"
                        + " x.setColValue(20, 'Amount', x.Remark.in('loan b'));"
                        + " x.insertRow('AuditTrail,Amount,Remark', ['EntityInput', 30, 'loan c']); x.save();"
                        + " log(x.getColValue('Amount').join(','));");

        assertNull(error);
        // The stored 10 keeps scale 0, while the set value 20 and the inserted 30 come back with
        // two decimals.
        assertEquals("10,5\n10,20.00,30.00", ExtRuleFixture.log());
        Map<String, Object> amounts = new TreeMap<>();
        // Keyed by remark; the TreeMap sorts the entries so the string comparison is stable.
        MemoryStore.rows("bcm_extenddata").forEach(row -> amounts.put(row.getString("textext1"), row.get("numext1") + "@" + row.getString("org")));
        // The inserted row takes org A from the parameter.
        assertEquals("{loan a=10@A, loan b=20.00@A, loan c=30.00@A}", amounts.toString());
    }

    @Test
    void aFieldTheModelHasNotFailsTheRuleAndSavesNothing() {
        // Bogus is not a field of XM1.
        String error = ExtRuleFixture.run(ExtRuleFixture.param(11L, "A", null),
                "XDM.XM1.insertRow('AuditTrail,Amount,Bogus', ['EntityInput', 1, 'z']); XDM.XM1.save();");

        assertTrue(error.contains("Bogus"), error);
        // The fixture's two rows are still the only ones, so the failed insert stored nothing.
        assertEquals(2, MemoryStore.rows("bcm_extenddata").size());
    }

    @Test
    void equityRowsAreKeptPerAccountOfAHoldingRelation() {
        // The existing Cost row has id 80 and an amount of 1000.
        DynamicObject cost = storedCost();

        // Runs as Group (id 10) in EQUITY_ONLY mode. The rows are written for the relation A, B
        // with D.
        String error = ExtRuleFixture.run(ExtRuleFixture.param(10L, "Group", BizRuleExecuteTypeEnum.EQUITY_ONLY),
                "var q = XDM.XQ1; q.insertRow('A', 'B', 'D', 'Cost', [1200]); q.setColValue(0.6, 'Ratio', 'A', 'B', 'D'); q.save();");

        assertNull(error);
        Map<String, String> stored = new TreeMap<>();
        MemoryStore.rows("bcm_extenddata_inv").forEach(row -> stored.put(row.getString("account"),
                row.get("numext") + " " + row.getString("relationtype") + row.getString("categorized") + " " + row.getString("internalcompany") + ">" + row.getString("entity")));
        // Both accounts are stored with relation type "1", categorized "1", internal company A and
        // entity B.
        assertEquals("{Cost=1200 11 A>B, Ratio=0.6 11 A>B}", stored.toString());
        // The Cost insert updated stored row 80 from 1000 to 1200 instead of adding a second Cost
        // row.
        assertEquals(new BigDecimal("1200"), MemoryStore.get("bcm_extenddata_inv", cost.getPkValue()).get("numext"));
        // Run from entity A instead of Group, the same insert returns the asserted error text.
        assertTrue(ExtRuleFixture.run(ExtRuleFixture.param(11L, "A", BizRuleExecuteTypeEnum.EQUITY_ONLY),
                "XDM.XQ1.insertRow('A', 'B', 'D', 'Cost', [1]);").contains("合并组织"));
    }

    @Test
    void aSecondEquityInsertRowOfTheSameRelationUpdatesTheStoredRow() {
        DynamicObject cost = storedCost();

        String error = ExtRuleFixture.run(ExtRuleFixture.param(10L, "Group", BizRuleExecuteTypeEnum.EQUITY_ONLY),
                "var q = XDM.XQ1; q.insertRow('A', 'B', 'D', 'Cost', [1200]); q.insertRow('A', 'B', 'D', 'Cost', [1300]); q.save();");

        assertNull(error);
        // The second insert of the same relation updated the stored row again rather than adding
        // another; the last value, 1300, is what remains.
        assertEquals(1, MemoryStore.rows("bcm_extenddata_inv").size());
        assertEquals(new BigDecimal("1300"), MemoryStore.get("bcm_extenddata_inv", cost.getPkValue()).get("numext"));
    }

    /** The stored Cost row of the holding relation A>B under Group. */
    private static DynamicObject storedCost() {
        // The org is Group, the same as the equity parameter, with internal company A and entity
        // B. These match the relation that the scripts address.
        return StandIn.row("bcm_extenddata_inv", "id", 80L, "modelnumber", "M1S", "extendsgroup", "EQ1", "datamodel", "XQ1",
                "scenario", "S1", "year", "FY2024", "period", "M01", "org", "Group", "internalcompany", "A", "entity", "B",
                "relationtype", "1", "categorized", "1", "account", "Cost", "datatype", "1", "numext", new BigDecimal("1000"));
    }

    @Test
    void theColumnSumOfACubeScopeIsKeptPerAuditTrail() {
        // An Adj row with amount 100 is added beside the two EntityInput rows.
        ExtRuleFixture.extRow(3L, "Adj", 100, "adjusted");
        // The common parameter is copied into a new map so that AuditTrail can be added to it.
        Map<String, Pair<Long, String>> scope = new HashMap<>(ExtRuleFixture.param(11L, "A", null).getCommonParam());
        scope.put("AuditTrail", Pair.onePair(31L, "EntityInput"));
        // The EntityInput rows sum to 10 + 5 = 15.
        BigDecimal input = ScriptBuiltinExtHelper.getColSum("M1", "XM1", "Amount", scope, Collections.emptyMap(), Collections.emptyList());
        scope.put("AuditTrail", Pair.onePair(32L, "Adj"));
        BigDecimal adjusted = ScriptBuiltinExtHelper.getColSum("M1", "XM1", "Amount", scope, Collections.emptyMap(), Collections.emptyList());

        // stripTrailingZeros removes any difference in scale before the values are compared as
        // text.
        assertEquals("15 100", input.stripTrailingZeros().toPlainString() + " " + adjusted.stripTrailingZeros().toPlainString());
    }

    @Test
    void whenConditionsMayListValuesInsideInButNotChainConditionsWithCommas() {
        OlapConnection connection = new OlapConnection("M1");
        Outline outline = new Outline(connection);
        // The outline gets a computing context built from entity A's scope, which the when parsing
        // works against.
        outline.setComputingContext(new ComputingContext(connection, outline, ExtRuleFixture.param(11L, "A", null).getCommonParam()));

        // The two conditions go in separate array elements. The short name AT resolves to the
        // AuditTrail column, and in() keeps both listed values.
        WhenFilterItem when = ScriptBuiltinExtHelper.when(outline, new Object[]{"s.Remark.in('loan a', 'loan b')", "s.AT = 'Adj'"});
        assertEquals("Remark in [loan a, loan b]; AuditTrail = Adj", when.getNormals().get(0).getCol() + " " + when.getNormals().get(0).getCondition()
                + " " + when.getNormals().get(0).getValues() + "; " + when.getNormals().get(1).getCol() + " = " + when.getNormals().get(1).getValue());
        // Two conditions chained with a comma inside one element are refused with a
        // BizRuleException.
        assertThrows(BizRuleException.class, () -> ScriptBuiltinExtHelper.when(outline, new Object[]{"s.Remark = 'a', s.AT = 'Adj'"}));
    }
}
