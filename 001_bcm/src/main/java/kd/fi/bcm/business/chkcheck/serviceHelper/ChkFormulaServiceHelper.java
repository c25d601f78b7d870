package kd.fi.bcm.business.chkcheck.serviceHelper;

/**
 * Helpers for the text of check formulas.
 */
public class ChkFormulaServiceHelper {

    private ChkFormulaServiceHelper() {
    }

    /**
     * Turns no-break spaces and full-width spaces, which come in with pasted formula text, into
     * ordinary spaces so that the script engine reads them as white space.
     */
    public static String replaceSpace(String formula) {
        if (formula == null) {
            return null;
        }
        // Each character becomes one space, so the length and the positions in the text stay the
        // same.
        return formula.replace('\u00A0', ' ').replace('\u3000', ' ');
    }
}
