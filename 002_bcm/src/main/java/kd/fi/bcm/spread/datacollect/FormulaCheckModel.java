package kd.fi.bcm.spread.datacollect;

import java.util.regex.Pattern;

/**
 * Checks on the formulas of calculated columns.
 */
public class FormulaCheckModel {

    /**
     * Whether the formula refers to the column: the column number appears in it as a whole name,
     * not as part of a longer one.
     */
    public boolean isHaveColField(String formula, String colNumber) {
        if (formula == null || colNumber == null || colNumber.isEmpty()) {
            return false;
        }
        // colNumber is quoted, so its characters match literally. With "A1", the formula "A1+B1"
        // matches, while "AA1", "x.A1" and "A10" do not.
        return Pattern.compile("(?<![\\w.])" + Pattern.quote(colNumber) + "(?![\\w])").matcher(formula).find();
    }
}
