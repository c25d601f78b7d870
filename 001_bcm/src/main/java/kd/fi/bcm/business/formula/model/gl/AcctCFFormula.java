package kd.fi.bcm.business.formula.model.gl;

/**
 * ACCTCF(org, book type, "cash-flow item|dim|member|...", fetch type, year, period, currency): the
 * cash flow of an item of the general ledger, its parameters standing where ACCT's do; the fetch
 * type is amount (the period's, when empty) or yearamount.
 */
public class AcctCFFormula extends AcctFormula {

    @Override
    public String getKey() {
        // Its own key keeps ACCTCF calls apart from ACCT in the pool, though it inherits ACCT's
        // fillBack.
        return "ACCTCF";
    }

    @Override
    public String getName() {
        return "ACCTCF";
    }
}
