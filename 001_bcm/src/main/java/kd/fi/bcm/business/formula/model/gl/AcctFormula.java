package kd.fi.bcm.business.formula.model.gl;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * ACCT(org, book type, "account|dim|member|...", fetch type, year, period, currency): the balance
 * of an account of the general ledger, limited to the auxiliary members written after the account;
 * the fetch type is the balance field read (endlocal when empty, e.g. beginlocal, debitfor).
 */
public class AcctFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> msgMap) {
        // Looked up by uuid; a missing entry sets null.
        setValue(msgMap.get(getUUID()));
    }

    @Override
    public String getKey() {
        // Subclasses override the key, so ACCTCF is grouped apart in the pool.
        return "ACCT";
    }

    @Override
    public String getName() {
        return "ACCT";
    }
}
