package kd.fi.bcm.business.model;

import java.util.List;
import java.util.Map;

/**
 * A formula model of one function: besides calculating it can query its source rows, read the
 * account items, parse its assistant values and write itself back as text.
 */
public abstract class FormulaModel extends AbstractFormula {

    /**
     * Leaves the text null until the caller sets it, as the factory does for ACCTCF.
     */
    protected FormulaModel() {
    }

    protected FormulaModel(String formulaStr) {
        super(formulaStr);
    }

    /**
     * One map per source row.
     */
    public abstract List<Map<String, Object>> query();

    public abstract void getAccountItem(long accounttable, long orgid);

    public abstract void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists);

    public abstract String unParse();
}
