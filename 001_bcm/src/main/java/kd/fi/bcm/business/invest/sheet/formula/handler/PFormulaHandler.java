/*
 * Expands a P formula into the sum of one child formula per period, from the context's period back
 * to the first period, and returns the parsed sum. Each call also stores a PFormulaLogInfo entry,
 * numbered per cell, on the cell's user object.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Description  P公式 从当前期间起逐期向前生成子公式并相加,直到第一期
 */
public class PFormulaHandler extends AbstractFormulaHandler {
    public static final String PFormulaProcess_Str = "PFormulaProcess";

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // The function's first argument is the formula repeated for each period; if it parses to a
        // plain string, it is returned unchanged as invalid.
        String formula = ((FunctionExpr) expr).getParameters().get(0).toString();
        Expression expr_Temp = parseFormula(formula);
        // P公式包解析成字符串的，说明是无效。直接返回。
        if (expr_Temp instanceof StringExpr) {
            return expr_Temp;
        }

        // 取当前单元格
        Cell refCell = ctx.getCell(line.getRow(), line.getCol(), false);
        // 创建日志点,并记录该单元格的计算序号
        PFormulaLogInfo.createLogPoint();
        // The counter sits in ThreadCache under the cell's position, so the n-th P formula
        // evaluated for one cell on this thread gets index n.
        PFormulaLogInfo.get().setIndex(((AtomicInteger) ThreadCache.get(ExcelUtils.xy2Pos(line.getRow(), line.getCol()),
                AtomicInteger::new)).incrementAndGet());
        StringJoiner sectionFormulas = new StringJoiner("+");
        Optional<String> period = Optional.ofNullable(ctx.getPeriodNum());
        // 从当前期间逐期向前,直到第一期
        do {
            period.ifPresent(periodNum -> {
                String childFormula = InvestFormulaParseHelper.createPChildFormula(ctx, line, periodNum,
                        childLine -> walkExpress(ctx, parseFormula(formula), childLine));
                // 更新子期间的计算公式
                sectionFormulas.add(childFormula);
                PFormulaLogInfo.get().addChildFormulaLog(periodNum, childFormula);
            });
        } while (period.isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), period.get())
                && (period = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), period.get(), true)).isPresent());
        // 合并各期子公式为新的表达式
        Expression newExpr = parseFormula(sectionFormulas.toString());
        //添加wb样式
        newExpr.setSpecialShowStyle(PFormulaLogInfo.get().getSpecialShowStyle());
        ((List) refCell.getUserObject().computeIfAbsent(PFormulaProcess_Str, key -> Lists.newArrayList())
        ).add(PFormulaLogInfo.get());
        // 重置日志索引点
        PFormulaLogInfo.removeLogPoint();
        return newExpr;
    }

    @Override
    public String getName() {
        return "P";
    }
}
