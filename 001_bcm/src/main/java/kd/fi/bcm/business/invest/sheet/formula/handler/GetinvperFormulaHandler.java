package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;

/**
 * GETINVPER(holder, invested company): the investment percentage, i.e. the confirmed share ratio
 * (confirmscale) of the static investment relation (bcm_invrelation) between the two companies
 * under the merge org, in the context's scenario, year and period. A company not given is the
 * line's. The call becomes that number; 0 when there is no such relation.
 */
public class GetinvperFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = ((FunctionExpr) expr).getParameters();
        // A missing or blank parameter falls back to the line's company. GETINVPER() reads the
        // line's holder and invested company; GETINVPER("X") keeps only the line's invested
        // company.
        String holder = params.size() > 0 && !isBlank(params.get(0)) ? handelParam(params.get(0)) : line.getHolder();
        String invest = params.size() > 1 && !isBlank(params.get(1)) ? handelParam(params.get(1)) : line.getInvest();
        // This always uses the context period, unlike ESP and DESP, which follow the line's Esp
        // period.
        return new NumberExpr(queryRatio(ctx, holder, invest, ctx.getPeriodId()));
    }

    /**
     * The ratio the call stands for.
     */
    protected BigDecimal queryRatio(InvestFormulaContext ctx, String holder, String invest, long periodId) {
        return queryScale(ctx, holder, invest, periodId);
    }

    /**
     * The confirmed share ratio of the holder in the invested company in the period; 0 when the
     * merge org has no such relation.
     */
    static BigDecimal queryScale(InvestFormulaContext ctx, String holder, String invest, long periodId) {
        // Only relations not marked deleted count; isdelete is compared as the text "0".
        QFBuilder qf = new QFBuilder("orgunit", "=", ctx.getMergeOrgId());
        qf.add("isdelete", "=", "0");
        return queryRatio(ctx, "bcm_invrelation", "confirmscale", qf, holder, invest, periodId);
    }

    /**
     * The ratio field of the entity's row of the holder in the invested company in the context's
     * model, scenario and year and the period, under the merge org filter given; 0 when there is
     * none.
     */
    static BigDecimal queryRatio(InvestFormulaContext ctx, String entity, String field, QFBuilder qf, String holder, String invest, long periodId) {
        // These conditions are added to the caller's builder, so qf is changed and each call needs
        // a fresh builder.
        qf.add("model", "=", ctx.getModelId());
        qf.add("scenario", "=", ctx.getScenarioId());
        qf.add("year", "=", ctx.getFyId());
        qf.add("period", "=", periodId);
        qf.add("shareholder.number", "=", holder);
        qf.add("investeecompany.number", "=", invest);
        // No row and a null ratio both give 0, so an absent relation cannot be told apart from a
        // zero one.
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, qf.toArray());
        return row == null || row.getBigDecimal(field) == null ? BigDecimal.ZERO : row.getBigDecimal(field);
    }

    @Override
    public String getName() {
        return "GETINVPER";
    }
}
