package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.math.BigDecimal;

import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * GETINVACT(holder, invested company): the actual share ratio, i.e. the confirmed share ratio
 * (confirmsharescale) of the dynamic stock ratio (bcm_dynamicstockratio) between the two companies
 * under the merge org, in the context's scenario, year and period. A company not given is the
 * line's (as GETINVPER). The call becomes that number; 0 when there is no such ratio.
 */
public class GetinvactFormulaHandler extends GetinvperFormulaHandler {

    @Override
    protected BigDecimal queryRatio(InvestFormulaContext ctx, String holder, String invest, long periodId) {
        // Only the ratio query differs from GETINVPER. Parameter defaults and the use of the
        // context period come from the parent's dealFormula.
        return queryShareScale(ctx, holder, invest, periodId);
    }

    /**
     * The confirmed share ratio of the dynamic stock ratio of the holder in the invested company in
     * the period; 0 when there is none. The dynamic ratio is kept under the merge org's base member.
     */
    static BigDecimal queryShareScale(InvestFormulaContext ctx, String holder, String invest, long periodId) {
        // The filter uses the merge org's base member id, not the merge org id that
        // bcm_invrelation is filtered by. No isdelete condition applies here.
        return queryRatio(ctx, "bcm_dynamicstockratio", "confirmsharescale",
                new QFBuilder("merge", "=", TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getMergeOrgId())), holder, invest, periodId);
    }

    @Override
    public String getName() {
        return "GETINVACT";
    }
}
