package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

/**
 * The calculation context of an equity working paper: a calculation context that the sheet
 * calculation treats as coming from investment (its own default values and sheet data).
 */
public class InvestCalContext extends CalContext {

    public InvestCalContext(String modelNum, String org, String year, String period, String scenario, String currency) {
        super(modelNum, org, year, period, scenario, currency);
    }

    /**
     * Always true, so every calculation run with this context counts as an investment one.
     */
    @Override
    public boolean isFromInvest() {
        return true;
    }
}
