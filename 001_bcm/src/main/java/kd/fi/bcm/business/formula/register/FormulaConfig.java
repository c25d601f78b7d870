package kd.fi.bcm.business.formula.register;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The formulas the product's engine calculates (ExpressParser makes them): a cell formula that
 * names one of them is the product's own, not the sheet's.
 */
public class FormulaConfig {

    private static final FormulaConfig INSTANCE = new FormulaConfig();

    private final Set<String> formulaNumbers = new LinkedHashSet<>(8);

    private FormulaConfig() {
        // Lower case: a lookup with "ROUND" does not match. The list must stay in step with the
        // names ExpressParser accepts.
        Collections.addAll(formulaNumbers, "v_dm", "ref", "round", "getjlentry", "v", "acct", "acctcf");
    }

    public static FormulaConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The formulas' numbers, lower case.
     */
    public Set<String> getFormulaNumberSet() {
        // A read-only view; no caller can add a formula through it.
        return Collections.unmodifiableSet(formulaNumbers);
    }
}
