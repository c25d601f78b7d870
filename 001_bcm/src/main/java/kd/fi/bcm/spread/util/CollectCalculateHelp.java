package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.common.Pair;

/**
 * Helpers of the collect (summary) report calculation (in 001_bcm, beside the formula model its
 * pack keys are made of).
 */
public class CollectCalculateHelp {

    /**
     * The target dimensions the floating fields of a formula are mapped to (param2BcmDim: field ->
     * source dimension -> target dimension), each once; none without a mapping.
     */
    public static List<String> getBcmDimsByParams(Table<String, String, String> param2BcmDim, Map<String, List<String>> params) {
        List<String> dims = new ArrayList<>(4);
        // A null mapping gives an empty list, not null.
        if (param2BcmDim == null) {
            return dims;
        }
        // Only the field names of params are used.
        for (String field : params.keySet()) {
            for (String dim : param2BcmDim.row(field).values()) {
                // The contains check keeps first-seen order while dropping repeats, such as a
                // field pair mapped to the same target twice.
                if (!dims.contains(dim)) {
                    dims.add(dim);
                }
            }
        }
        return dims;
    }

    /**
     * The floating dimension items of a formula: p1 the items as written ("dim|@"), p2 their
     * source dimensions, in order.
     */
    public static Pair<List<String>, List<String>> getFormulaDimPair(String formula) {
        Pair<List<String>, List<String>> pair = Pair.onePair(new ArrayList<>(4), new ArrayList<>(4));
        AnalysisFormulaUtil.generateFloatAcctDy(formula, pair);
        return pair;
    }

    /**
     * The float rows of a batch of formulas: every combination of the target members the source
     * members map to (glMem2BcmMems, "srcDim-srcMember" -> "targetDim-targetMember") over the target
     * dimensions of the formulas (their rowcols), each once. Formulas without a status or in
     * failFormula take no part; null when no formula has a floating dimension.
     */
    public static List<IPackKey> batchPackKeys(List<ExpressStatus> statusList, List<AbstractFormula> batchCalFormula,
            Map<String, Object> collectResultSet, Long modelId, Multimap<String, String> glMem2BcmMems,
            List<AbstractFormula> failFormula, Object extParam, Object extParam2) {
        Set<String> bcmDims = new LinkedHashSet<>(4);
        // The loop stops at the shorter list, so a formula past the end of statusList is skipped.
        for (int i = 0; i < batchCalFormula.size() && i < statusList.size(); i++) {
            AbstractFormula formula = batchCalFormula.get(i);
            if (failFormula.contains(formula) || statusList.get(i).hasException() || formula.getRowcols() == null) {
                continue;
            }
            for (String dim : formula.getRowcols()) {
                bcmDims.add(dim);
            }
        }
        // This returns null, not an empty list, when no formula has a target dimension.
        if (bcmDims.isEmpty()) {
            return null;
        }
        Map<String, Set<String>> dimMembers = new LinkedHashMap<>(bcmDims.size());
        bcmDims.forEach(dim -> dimMembers.put(dim, new LinkedHashSet<>(8)));
        for (String target : glMem2BcmMems.values()) {
            // The split is at the first '-', so "Entity-A-1" gives dimension "Entity" and member
            // "A-1". A target without '-' or for a dimension outside bcmDims is ignored.
            int split = target.indexOf('-');
            Set<String> members = split < 0 ? null : dimMembers.get(target.substring(0, split));
            if (members != null) {
                members.add(target.substring(split + 1));
            }
        }
        List<List<String>> memberLists = new ArrayList<>(dimMembers.size());
        dimMembers.values().forEach(members -> memberLists.add(new ArrayList<>(members)));
        List<List<String>> combinations = new ArrayList<>();
        // The combinations follow the bcmDims order. For example, 2 members of one dimension and 3
        // of another give 6 keys.
        AnalysisFormulaUtil.descartes(memberLists, combinations, 0, new ArrayList<>());
        List<IPackKey> keys = new ArrayList<>(combinations.size());
        for (List<String> members : combinations) {
            // Each key gets its own copy of the dimensions, in the same order as its members.
            keys.add(new PackKey(members, new ArrayList<>(bcmDims)));
        }
        return keys;
    }
}
