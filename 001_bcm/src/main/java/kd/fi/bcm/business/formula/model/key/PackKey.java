/*
 * Builds lookup keys for a formula within one float row, where bcmDims and bcmMems are parallel
 * lists that pair each row dimension with its member. Both key methods parse the formula's
 * toString text through a cached analysis. They map each formula dimension to a row dimension via
 * glBcmDimMap and read candidate members from dimMap. getKey also pins parameter-bound dimensions
 * to the row's member and joins the lists filled by descartes with '|'. getKeyByRes instead
 * narrows large two- or three-dimension candidate sets against the keys of an existing map.
 */
package kd.fi.bcm.business.formula.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

public class PackKey implements IPackKey {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(IPackKey.class);
    private List<String>      bcmMems;
    private List<String>      bcmDims;

    /**
     * Stores both lists as given, without copying. They must have equal length and matching order,
     * since an index found in bcmDims is used to read bcmMems.
     */
    public PackKey(List<String> keys, List<String> values) {
        this.bcmMems = keys;
        this.bcmDims = values;
    }

    @Override
    public List<String> getKey(IFormula formula, Map glBcmDimMap, HashMultimap dimMap, Table param2BcmDim) {
        // p2 lists the formula's dimensions in order, and this order fixes the order of segments
        // in every key. p1 is passed on to find the parameter-bound row dimensions.
        Pair<Map<String, List<String>>, List<String>> pair =
                AnalysisFormulaUtil.getFormulaDimPairByCache(formula.toString());
        List<String> result = new ArrayList<>(16);
        List<List<String>> gls = new ArrayList<>(10);
        List<String> glDims = pair.p2;
        for (String gl : glDims) {
            // A formula dimension with no mapping, or mapped to a dimension absent from this row,
            // is rejected with KDBizException.
            int index = this.bcmDims.indexOf(glBcmDimMap.get(gl));
            if (index == -1) {
                throw new KDBizException(String.format("%s dim not in float.", gl));
            }
            // Candidates are keyed by the formula dimension plus '_-' plus this row's member.
            // Guava's HashMultimap returns an empty set for a missing key, which gives an empty
            // candidate list.
            Set<String> glMemSet = dimMap.get(gl + "_-" + this.bcmMems.get(index));
            List<String> glMemList = Lists.newArrayList();
            glMemList.addAll(glMemSet);
            gls.add(glMemList);
        }
        List<String> bcmDimsByParams = CollectCalculateHelp.getBcmDimsByParams(param2BcmDim, pair.p1);
        if (!bcmDimsByParams.isEmpty()) {
            for (String bcmDimsByParam : bcmDimsByParams) {
                // Each parameter-bound dimension adds one fixed segment, the row's own member,
                // instead of multiplying the number of keys.
                gls.add(Collections.singletonList(this.bcmMems.get(this.bcmDims.indexOf(bcmDimsByParam))));
            }
        }
        List<List<String>> descartes = new ArrayList<>();
        AnalysisFormulaUtil.descartes(gls, descartes, 0, new ArrayList<>());
        for (List<String> descarte : descartes) {
            // Each list filled by descartes becomes one key, e.g. [01,03] becomes 01|03.
            result.add(String.join("|", descarte));
        }
        return result;
    }

    @Override
    public List<String> getKeyByRes(IFormula formula, Map<String, String> glBcmDimMap,
            HashMultimap<String, String> dimMap, Object collects) {
        Pair<Map<String, List<String>>, List<String>> pair =
                AnalysisFormulaUtil.getFormulaDimPairByCache(formula.toString());
        List<String> result = new ArrayList<>(16);
        List<List<String>> gls = new ArrayList<>(10);
        List<String> glDims = pair.p2;
        // 构造出公式模型的gls，比如dim1为[01,02]，dim2为[03,04]
        for (String gl : glDims) {
            int index = this.bcmDims.indexOf(glBcmDimMap.get(gl));
            if (index == -1) {
                throw new KDBizException(String.format("%s dim not in float.", gl));
            }
            Set<String> glMemSet = dimMap.get(gl + "_-" + this.bcmMems.get(index));
            List<String> glMemList = Lists.newArrayList();
            glMemList.addAll(glMemSet);
            gls.add(glMemList);
        }
        printLog(gls);
        // The three-dimension check runs first. Otherwise, including when collects is not a Map,
        // all combinations are built without the parameter-bound segments that getKey adds.
        if (checkByRes3(gls, collects)) {
            result = getResultByRes3(gls, collects);
        }else if (checkByRes2(gls, collects)) {
            result = getResultByRes2(gls, collects);
        }else {
            List<List<String>> descartes = new ArrayList<>();
            AnalysisFormulaUtil.descartes(gls, descartes, 0, new ArrayList<>());
            for (List<String> descarte : descartes) {
                result.add(String.join("|", descarte));
            }
        }
        return result;
    }

    private List<String> getResultByRes2(List<List<String>> gls, Object collects) {
        // Candidates are first cut down to members seen at the same position of some key in
        // collectsMap. Only candidate pairs that are real keys are then kept. For example, keys
        // 01|03 and 02|04 with candidates [01,02,05] and [03,04] give filters [01,02] and [03,04],
        // and the result is [01|03, 02|04].
        Map collectsMap = (Map) collects;
        List<String> result = new ArrayList<>(16);
        if (collectsMap.size() == 0) {
            // An empty map, an empty filter or no matching pair each yield the single key
            // Not_Found, so the result is never empty.
            result.add("Not_Found");
        } else {
            Set<String> gs0 = new HashSet<>(16);
            Set<String> gs1 = new HashSet<>(16);
            fillGs(gs0, gs1, null, collectsMap);
            List<String> glFilter0 = getGlFilter(gls.get(0), gs0);
            if (glFilter0.size() == 0) {
                result.add("Not_Found");
                return result;
            }
            List<String> glFilter1 = getGlFilter(gls.get(1), gs1);
            if (glFilter1.size() == 0) {
                result.add("Not_Found");
                return result;
            }
            for (int i = 0; i < glFilter0.size(); i++) {
                for (int j = 0; j < glFilter1.size(); j++) {
                    String tempKey = glFilter0.get(i) + "|" + glFilter1.get(j);
                    if (collectsMap.containsKey(tempKey)) {
                        result.add(tempKey);
                    }
                }
            }
            if (result.size() == 0) {
                result.add("Not_Found");
            }
        }
        return result;
    }

    private boolean checkByRes2(List<List<String>> gls, Object collects) {
        if (gls.size() != 2) {
            return false;
        }
        if (!(collects instanceof Map)) {
            return false;
        }
        if (gls.get(0) == null || gls.get(1) == null) {
            return false;
        }
        // Filtering is used only for large products: 100 by 100 candidates (10000) take this path,
        // while 99 by 100 do not.
        if (gls.get(0).size() * gls.get(1).size() < 10000) {
            return false;
        }
        return true;
    }

    private List<String> getResultByRes3(List<List<String>> gls, Object collects) {
        // Works like getResultByRes2 with a third position, so every key of collectsMap needs at
        // least three '|' segments.
        Map collectsMap = (Map) collects;
        List<String> result = new ArrayList<>(16);
        if (collectsMap.size() == 0) {
            result.add("Not_Found");
        } else {
            Set<String> gs0 = new HashSet<>(16);
            Set<String> gs1 = new HashSet<>(16);
            Set<String> gs2 = new HashSet<>(16);
            fillGs(gs0, gs1, gs2, collectsMap);
            List<String> glFilter0 = getGlFilter(gls.get(0), gs0);
            if (glFilter0.size() == 0) {
                result.add("Not_Found");
                return result;
            }
            List<String> glFilter1 = getGlFilter(gls.get(1), gs1);
            if (glFilter1.size() == 0) {
                result.add("Not_Found");
                return result;
            }
            List<String> glFilter2 = getGlFilter(gls.get(2), gs2);
            if (glFilter2.size() == 0) {
                result.add("Not_Found");
                return result;
            }
            for (int i = 0; i < glFilter0.size(); i++) {
                for (int j = 0; j < glFilter1.size(); j++) {
                    for (int k = 0; k < glFilter2.size(); k++) {
                        String tempKey = glFilter0.get(i) + "|" + glFilter1.get(j) + "|" + glFilter2.get(k);
                        if (collectsMap.containsKey(tempKey)) {
                            result.add(tempKey);
                        }
                    }
                }
            }
            if (result.size() == 0) {
                result.add("Not_Found");
            }
        }
        return result;
    }

    private void fillGs(Set<String> gs0, Set<String> gs1, Set<String> gs2, Map collects) {
        // Each key must be a String with at least two '|' segments, or three when gs2 is given;
        // otherwise the cast or the indexing throws. For example, key 01|03|07 adds 01, 03 and 07
        // to the three sets.
        for (Object key : collects.keySet()) {
            String keyStr = (String) key;
            String[] keyArr = keyStr.split("\\|");
            gs0.add(keyArr[0]);
            gs1.add(keyArr[1]);
            if (gs2 != null) {
                gs2.add(keyArr[2]);
            }
        }
    }

    private List<String> getGlFilter(List<String> gl, Set<String> gs) {
        // Keeps the order of gl, so result keys follow the candidate order rather than the map's
        // order.
        List<String> glFilter = new ArrayList<>(16);
        for (String str : gl) {
            if (gs.contains(str)) {
                glFilter.add(str);
            }
        }
        return glFilter;
    }

    private boolean checkByRes3(List<List<String>> gls, Object collects) {
        if (gls.size() != 3) {
            return false;
        }
        if (!(collects instanceof Map)) {
            return false;
        }
        if (gls.get(0) == null || gls.get(1) == null || gls.get(2) == null) {
            return false;
        }
        // For example, 20 by 25 by 20 candidates reach exactly 10000 and are filtered.
        if (gls.get(0).size() * gls.get(1).size() * gls.get(2).size() < 10000) {
            return false;
        }
        return true;
    }

    /**
     * Logs only the size of each candidate list, e.g. "getKey gls size is:120;90;", or null for a
     * missing list.
     */
    private void printLog(List<List<String>> gls) {
        StringBuilder sb = new StringBuilder(16);
        sb.append("getKey gls size is:");
        for (int i = 0; i < gls.size(); i++) {
            sb.append(gls.get(i) == null ? "null" : gls.get(i).size()).append(";");
        }
        log.info(sb.toString());
    }

    /**
     * Returns the stored list itself, so changes made through it affect later key building.
     */
    public List<String> getBcmMems() {
        return bcmMems;
    }

    public List<String> getBcmDims() {
        return bcmDims;
    }
}
