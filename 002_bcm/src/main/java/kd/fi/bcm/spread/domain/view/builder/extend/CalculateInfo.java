package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/**
 * A calculated column of an extension data area: the column and the formula over other columns
 * that fills it.
 */
public class CalculateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final, so an instance never changes after construction.
     */
    private final String calcol;
    private final String formula;

    public CalculateInfo(String calcol, String formula) {
        this.calcol = calcol;
        this.formula = formula;
    }

    public String getCalcol() {
        return calcol;
    }

    public String getFormula() {
        return formula;
    }
}
