package kd.fi.bcm.business.formula.model.adjust;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * GETJLENTRY(merge, mergescope, "dim.member,...", computetype): the amount of the adjustment entries
 * the members point at.
 */
public class GetJLEntryFormula extends Formula {

    /**
     * One item of the member parameter split at its dots: the dimension short number first, then
     * the member number(s).
     */
    public static String[] splitDimAndMemb(String dimAndMember) {
        // Unlike V_DM, every dot splits: "acct.1001.01" gives three parts, and trailing empty
        // parts are dropped, so "acct." gives one.
        return dimAndMember.trim().split("\\.");
    }

    @Override
    public void fillBack(Map<String, Object> msgMap) {
        setValue(msgMap.get(getUUID()));
    }

    @Override
    public String getKey() {
        return "GETJLENTRY";
    }

    @Override
    public String getName() {
        return "GETJLENTRY";
    }
}
