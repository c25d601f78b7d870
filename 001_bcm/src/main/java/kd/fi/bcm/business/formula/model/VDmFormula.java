package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * V_DM("model show number", "dim.member,dim.member,..."): the value of the cube cell that the
 * members point at in the model.
 */
public class VDmFormula extends Formula {

    /**
     * "dim.member" split at the first dot, so a member number may contain dots; an item without a
     * dot gives one part only.
     */
    public static String[] splitDimAndMembNew(String dimAndMember) {
        // Example: "acct.1001.01" gives ["acct", "1001.01"].
        return dimAndMember.trim().split("\\.", 2);
    }

    /**
     * The result holds the cells by their members joined with '|' in the order of the dimension
     * parameter (the cube's dimension order, which the calculation sorts it into).
     */
    @Override
    public void fillBack(Map<String, Object> msgMap) {
        // Needs at least two parameters, else get(1) throws.
        Object param = getParamList().get(1).getParam();
        String dims = param instanceof StringExpr ? ((StringExpr) param).getValue() : String.valueOf(param);
        List<String> members = new ArrayList<>(16);
        for (String item : dims.split(",")) {
            // An item without a dot throws here. Example: "acct.1001,ent.A" gives the key
            // "1001|A".
            members.add(splitDimAndMembNew(item)[1]);
        }
        // Keyed by members, not by uuid, so two V_DM calls with the same members share one value.
        setValue(msgMap.get(String.join("|", members)));
    }

    @Override
    public String getKey() {
        return "V_DM";
    }

    @Override
    public String getName() {
        return "V_DM";
    }
}
