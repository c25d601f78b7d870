/*
 * Tests BizRuleUtil. It covers turning a formula expression tree into script text, checking script
 * grammar, selecting template numbers, and loading editor keys and type hints from the classpath.
 * The first test builds (GETRATE + V) * X == SUM with the binary helper and checks both forms of
 * the equality operator.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;

class BizRuleUtilTest {

    @Test
    void formulaBecomesScript() {
        FunctionExpr getRate = new FunctionExpr("GETRATE");
        FunctionExpr x = new FunctionExpr("X");
        BinaryOperationExpr sum = binary(OperationType.ADD, getRate, new FunctionExpr("V"));
        // The tree is ((GETRATE + V) * X) == SUM, built bottom-up through the binary helper.
        ParamItem item = new ParamItem(binary(OperationType.EQ, binary(OperationType.MUL, sum, x), new FunctionExpr("SUM")));

        // GETRATE, V and SUM come out as getRate, v and sum, while X stays X. The ADD node gains
        // brackets because it sits under MUL.
        assertEquals("(getRate()+v())*X()==sum()", BizRuleUtil.getExpr(item));
        // With the flag false, EQ is written as a single "=".
        assertEquals("(getRate()+v())*X()=sum()", BizRuleUtil.getExpr(item, false));
        // the tree keeps its formula names
        assertEquals("GETRATE", getRate.getFuncionName());

        VFormula v = new VFormula();
        ParamList params = new ParamList();
        params.add(new ParamItem("A:1001"));
        params.add(new ParamItem("E:Org1"));
        // Both parameters end up inside one quoted argument, joined by a comma.
        v.initParam(params);
        assertEquals("v('A:1001,E:Org1')", BizRuleUtil.convert2Js(v));
    }

    @Test
    void scriptGrammarIsChecked() {
        // The parentheses inside the string literal and after the // are not counted, so balanced
        // code yields an empty message.
        assertEquals("", BizRuleUtil.checkScriptGrammar("if (a) {\n  b(\"(\"); // )\n}"));
        // The call b(1; is never closed.
        String msg = BizRuleUtil.checkScriptGrammar("if (a) {\n  b(1;\n}");
        assertTrue(msg.contains("第3行"), msg);
    }

    @Test
    void onlyCommonTemplatesOfVersionOne() {
        // The class has no setup method, so this test clears the store itself.
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_templateentity", "id", 11L, "number", "BS", "model", model, "versionnumber", 1, "templatetype", "1");
        // Same number BS but version 2, so it must not be picked.
        StandIn.row("bcm_templateentity", "id", 12L, "number", "BS", "model", model, "versionnumber", 2, "templatetype", "1");
        // Version 1 but template type "2", so it must not be picked either. Only id 11 remains.
        StandIn.row("bcm_templateentity", "id", 13L, "number", "MSN1", "model", model, "versionnumber", 1, "templatetype", "2");

        Map<String, Long> map = BizRuleUtil.getAllTemplateNumberAndIdMap(1L);

        assertEquals(1, map.size());
        assertEquals(11L, map.get("BS"));
    }

    @Test
    void editorKeysAndHintsComeFromTheClasspathAndATypeInheritsItsParent() {
        // The rule keys are read from a classpath resource and must include v.
        assertTrue(BizRuleUtil.getRuleKeys().contains("v"));
        JSONObject hints = BizRuleUtil.getECMAScript();
        JSONObject entity = hints.getJSONObject("Entity");
        // Entity carries the same "!type" as E, taken from its parent type.
        assertEquals(hints.getJSONObject("E").getString("!type"), entity.getString("!type"));
        assertTrue(entity.containsKey("in"));
    }

    /**
     * Builds one binary node of the given operation type from its two operands.
     */
    private static BinaryOperationExpr binary(int type, Expression left, Expression right) {
        BinaryOperationExpr expr = new BinaryOperationExpr(type);
        expr.setLeft(left);
        expr.setRight(right);
        return expr;
    }
}
