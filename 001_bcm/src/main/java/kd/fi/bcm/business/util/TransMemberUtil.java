package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Turns the translation currency codes (CurrencyTool: EC entity currency, PC parent currency, DC
 * the process's default) into the currency member of an org.
 */
public class TransMemberUtil {

    /**
     * The processes kept in the entity's own currency ("本币"); DC means EC for them and PC for
     * every other process.
     */
    private static final Set<String> ENTITY_CURRENCY_PROCESSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ERpt", "EIRpt", "ERAdj")));

    private TransMemberUtil() {
    }

    /**
     * (number of the org whose currency is taken, currency number). model is the model id or
     * number. A currency that is no translation code comes back as it is, with the org itself. PC
     * of an org without parent is the org's own currency. fyId/periodId name the period (0 for
     * the current one); the org's currency is the one its member holds.
     */
    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode org, Long modelId, String process, String currency) {
        return transOrgAndCurbyOrgId(modelId, org.getId(), process, currency, 0L, 0L);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(Object model, Long orgId, String process, String currency, Long fyId, Long periodId) {
        // A String model is read as the model number. Any other model is read as an id through its
        // text, so it must parse as a Long.
        String modelNum = model instanceof String ? (String) model : MemberReader.findModelNumberById(Long.valueOf(model.toString()));
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
        if (!CurrencyTool.isTransCurrency(currency)) {
            return Pair.onePair(org.getNumber(), currency);
        }
        // EC always takes the org's own currency, and DC does so only for ERpt, EIRpt and ERAdj.
        // DC with any other process, a null one included, takes the parent's currency. For
        // example, DC under "Rpt" gives the parent.
        boolean own = "EC".equals(currency) || ("DC".equals(currency) && ENTITY_CURRENCY_PROCESSES.contains(process));
        // An org without a parent falls back to itself, so PC of a top org returns its own number
        // and currency.
        IDNumberTreeNode source = own || org.getParent() == null ? org : org.getParent();
        return Pair.onePair(source.getNumber(), source.getCurrency());
    }

    /**
     * Turns, in place, each entity-currency process (ParamConstant.ERptProcess) into its
     * non-entity-currency twin at the same place of ParamConstant.RptProcess (ERpt to Rpt, EIRpt
     * to IRpt, ERAdj to RAdj); other processes and a null set stay as they are.
     */
    public static void toNEProcess(Set<String> processes) {
        if (processes == null) {
            return;
        }
        // The converted set is built aside because changing the set while looping over it would
        // fail. A LinkedHashSet keeps the order and folds duplicates: {ERpt, Rpt} becomes {Rpt}.
        Set<String> converted = new LinkedHashSet<>(processes.size());
        for (String process : processes) {
            // The twin is found by position, so ERptProcess and RptProcess must stay in matching
            // order.
            int index = ParamConstant.ERptProcess.indexOf(process);
            converted.add(index < 0 ? process : ParamConstant.RptProcess.get(index));
        }
        processes.clear();
        processes.addAll(converted);
    }
}
