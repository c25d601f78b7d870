package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.common.enums.AcctTypeEnum;

/**
 * ACCTCF, the cash flow of an account: its parameters stand where ACCT's do and take the same
 * defaults.
 */
public class AcctCfFormulaHandler extends AcctFormulaHandler {

    @Override
    public String getName() {
        // Only the name differs; everything else comes from AcctFormulaHandler.
        return AcctTypeEnum.ACCTCF.name;
    }
}
