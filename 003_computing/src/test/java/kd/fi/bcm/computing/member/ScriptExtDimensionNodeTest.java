/*
 * Tests extension-model fields used as script dimensions: the filter conditions a field builds
 * from values, the columns and scopes of an extension model, and checks on calls by model kind and
 * rule execute type. setUp adds three fields of M1, mapped to numext1, dateext1 and textext1, and
 * row 81 ties the extension model to the Entity dimension. model(groupType) wraps the amount and
 * memo fields as model XM1. The tests call groupType 1 common and groupType 3 equity.
 */
package kd.fi.bcm.computing.member;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptFixture;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.Outline;

class ScriptExtDimensionNodeTest {

    private Outline outline;
    private ScriptDimension amount;

    @BeforeEach
    void setUp() {
        ScriptFixture.setUp(new HashMap<>());
        DynamicObject model = ScriptFixture.model;
        StandIn.row("bcm_structofextend", "id", 51L, "number", "amount", "fieldmapped", "numext1", "model", model);
        StandIn.row("bcm_structofextend", "id", 52L, "number", "duedate", "fieldmapped", "dateext1", "model", model);
        StandIn.row("bcm_structofextend", "id", 53L, "number", "memo", "fieldmapped", "textext1", "model", model);
        // This row's Entity dimension comes ahead of the fields in getColumns of the common model.
        StandIn.row("bcm_extmodeldim", "extmodelid", 81L, "sequence", 1, "dimension", ScriptFixture.entityDim);
        outline = ScriptFixture.outline;
        // amount is created by field number and serves as the dimension that every field node here
        // hangs on.
        amount = ScriptFixture.dimension("amount");
    }

    private ScriptAllMemberExtDimensionNode model(String groupType) {
        List<ScriptMember> fields = new ArrayList<>();
        fields.add(ScriptMember.extCreate("amount", amount, 51L, "XM1"));
        fields.add(ScriptMember.extCreate("memo", amount, 53L, "XM1"));
        // Both fields belong to XM1, and id 81 matches the bcm_extmodeldim row.
        return new ScriptAllMemberExtDimensionNode(fields, "XM1", 81L, outline, 91L, groupType);
    }

    private static XDMDimensionFilterItem only(XDMScopeInfo scope) {
        // Fails the test unless the scope holds exactly one filter, then returns that filter.
        assertEquals(1, scope.getXdmFilters().size());
        return scope.getXdmFilters().iterator().next();
    }

    @Test
    void extensionFieldsGiveConditionsOnTheirValues() throws Exception {
        // in trims values, so " 2 " becomes 2. toString shows the name, the condition and the
        // value list.
        XDMDimensionFilterItem in = only((XDMScopeInfo) amount.in("1", " 2 "));
        assertEquals("amount in [1, 2]", in.toString());
        // Unlike entity members, extension fields accept like, greaterThan and isNotEmpty.
        assertEquals("like", only((XDMScopeInfo) amount.like("1%")).getCondition());
        assertEquals("amount > [5]", only(amount.greaterThan("5")).toString());
        assertEquals("is not null", only(amount.isNotEmpty()).getCondition());

        ScriptMemberExtDimensionNode due = (ScriptMemberExtDimensionNode) ScriptMember.extCreate("duedate", amount, 52L, "XM1");
        // The date field parses yyyyMMdd text into a Date for its compare condition. An empty
        // value adds no filter.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31"), only(due.getCompareCondition("20240331", "<")).getValues().get(0));
        assertTrue(due.getCompareCondition("", "<").getXdmFilters().isEmpty());
        ScriptMemberExtDimensionNode memo = (ScriptMemberExtDimensionNode) ScriptMember.extCreate("memo", amount, 53L, "XM1");
        // The text field memo refuses the > comparison.
        assertThrows(BizRuleException.class, () -> memo.getCompareCondition("a", ">"));
        ScriptMemberExtDimensionNode gone = (ScriptMemberExtDimensionNode) ScriptMember.extCreate("gone", amount, 59L, "XM1");
        // Field id 59 has no bcm_structofextend row, so its comparison fails as well.
        assertThrows(BizRuleException.class, () -> gone.getCompareCondition("1", ">"));
    }

    @Test
    void aModelListsItsColumnsAndBuildsScopesOfItsOwnFields() {
        ScriptAllMemberExtDimensionNode common = model("1");
        // The common model lists its dimension Entity before its fields.
        assertEquals("[Entity, amount, memo]", Arrays.toString(common.getColumns()));
        // A field of the model is read as a property, and any other name is an error.
        assertInstanceOf(ScriptMemberExtDimensionNode.class, common.__getUndefinedProperty("amount"));
        assertThrows(BizRuleException.class, () -> common.__getUndefinedProperty("other"));

        // XDMScope merges the field filter and the Entity In filter into one scope of 2 filters
        // tagged with XM1.
        XDMScopeInfo scope = common.XDMScope(new Object[]{amount.in("1"), ScriptDimension.create("Entity", null, outline).In("A")});
        assertEquals("XM1", scope.getExtendsmodelNumber());
        assertEquals(2, scope.getXdmFilters().size());
        // Renaming a copied amount filter to "other" gives a filter that is no field of the model,
        // and XDMScope refuses it.
        XDMScopeInfo foreign = new XDMScopeInfo(Collections.singletonList(only((XDMScopeInfo) amount.in("1"))));
        foreign.getXdmFilters().iterator().next().setName("other");
        assertThrows(BizRuleException.class, () -> common.XDMScope(new Object[]{foreign}));
        // With no arguments, the scope is empty.
        assertEquals(0, common.XDMScope().getXdmFilters().size());
    }

    @Test
    void callsAreCheckedAgainstTheModelKindAndTheRuleType() {
        ScriptAllMemberExtDimensionNode common = model("1");
        // Three arguments to getColValue are refused, and the message names the method and 2.
        BizRuleException tooMany = assertThrows(BizRuleException.class, () -> common.getColValue(new Object[]{"amount", new XDMScopeInfo(), "x"}));
        assertTrue(tooMany.getMessage().contains("getColValue") && tooMany.getMessage().contains("2"));
        // An unknown field, a bad delRows argument and a null argument list each fail. save on the
        // common model does not throw.
        assertThrows(BizRuleException.class, () -> common.getColSum(new Object[]{"nofield"}));
        assertThrows(BizRuleException.class, () -> common.delRows(new Object[]{"x"}));
        assertThrows(BizRuleException.class, () -> common.getColSum(null));
        assertDoesNotThrow(common::save);

        ScriptAllMemberExtDimensionNode equity = model("3");
        // The equity model has no Entity column, and it refuses getColSum, copy and a
        // four-argument getColValue.
        assertEquals("[amount, memo]", Arrays.toString(equity.getColumns()));
        assertThrows(BizRuleException.class, () -> equity.getColSum(new Object[]{"amount"}));
        assertThrows(BizRuleException.class, () -> equity.copy("AT1", ""));
        assertThrows(BizRuleException.class, () -> equity.getColValue(new Object[]{"amount", "A", "B", "T"}));
        // With EQUITY_ONLY as executeType in the builtin args, getColValue on equity with three
        // arguments and setColValue on common both fail.
        outline.getBuiltin().getArgs().put("executeType", BizRuleExecuteTypeEnum.EQUITY_ONLY);
        assertThrows(BizRuleException.class, () -> equity.getColValue(new Object[]{"amount", "A", "B"}));
        assertThrows(BizRuleException.class, () -> common.setColValue(new Object[]{"amount", "1"}));
        // setColValue on equity with an integer field and six arguments fails too.
        assertThrows(BizRuleException.class, () -> equity.setColValue(new Object[]{1, "A", "B", "T", "1", "maybe"}));
    }
}
