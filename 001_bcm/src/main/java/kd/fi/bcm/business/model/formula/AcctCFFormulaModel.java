package kd.fi.bcm.business.model.formula;

/**
 * The model of an ACCTCF formula (the cash flow of an account), calculated as an ACCT model is: by
 * the formula engine, from the ledger's cash flows its parameters select.
 */
public class AcctCFFormulaModel extends AcctFormulaModel {

    public AcctCFFormulaModel() {
        // No text yet. The factory sets it before the model is calculated.
        super(null);
    }
}
