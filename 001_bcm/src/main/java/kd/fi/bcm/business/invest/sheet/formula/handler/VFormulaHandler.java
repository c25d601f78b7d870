package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * V("A.account", ...): a value of the cube for the line. Each parameter is a "dimension short
 * number.member" pair; the entity defaults to the line's holder, the year, scenario and period to
 * the context's, the period to the one a P formula is working on. The call becomes the cube
 * formula V_DM(model, "pairs").
 */
public class VFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        Map<String, String> dims = new LinkedHashMap<>(8);
        for (Object param : ((FunctionExpr) expr).getParameters()) {
            // One parameter may hold several pairs separated by commas, e.g. "A.x,C.y".
            for (String pair : handelParam(param).split(",")) {
                int dot = pair.indexOf('.');
                // A pair without a dot, or one that starts with a dot, is dropped. A later pair
                // for the same dimension replaces an earlier one.
                if (dot > 0) {
                    dims.put(pair.substring(0, dot).trim(), pair.substring(dot + 1).trim());
                }
            }
        }
        // Defaults fill only the dimensions the call did not give. Given pairs keep their order
        // and the defaults follow in this order.
        dims.putIfAbsent("E", line.getHolder());
        dims.putIfAbsent("FY", ctx.getFyNum());
        dims.putIfAbsent("S", ctx.getScenariodNum());
        dims.putIfAbsent("P", StringUtils.isEmpty(line.getLastPeriod4V()) ? ctx.getPeriodNum() : line.getLastPeriod4V());
        StringJoiner pairs = new StringJoiner(",");
        dims.forEach((dim, member) -> pairs.add(dim + "." + member));
        return parseFormula(String.format("V_DM(\"%s\",\"%s\")", ctx.getModelNum(), pairs));
    }

    @Override
    public String getName() {
        return "V";
    }
}
