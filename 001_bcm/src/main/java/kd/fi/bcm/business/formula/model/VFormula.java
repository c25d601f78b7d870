package kd.fi.bcm.business.formula.model;

import java.util.Map;

/**
 * V('dim:member,...'): the value of the cell the dimension members of its parameters point at.
 */
public class VFormula extends Formula {

    /**
     * "dim.member" split at the first dot into the dimension short number and the member number.
     */
    public static String[] splitDimAndMemb(String dimAndMember) {
        // Same split as V_DM, at the first dot only; GetJLEntryFormula splits at every dot
        // instead.
        return VDmFormula.splitDimAndMembNew(dimAndMember);
    }

    @Override
    public void fillBack(Map<String, Object> msgMap) {
        setValue(msgMap.get(getUUID()));
    }

    @Override
    public String getKey() {
        return "V";
    }

    @Override
    public String getName() {
        return "V";
    }
}
