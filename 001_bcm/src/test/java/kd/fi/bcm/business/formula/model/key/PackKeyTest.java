/*
 * Checks PackKey.getKey, which crosses the source members of a float row into one key per
 * combination, and its error when a GL dimension of the formula has no float dimension. The
 * formula's parameter "dept|D01,proj|P1" names the GL dimensions dept and proj, and glBcmDimMap
 * maps them to Department and Project.
 */
package kd.fi.bcm.business.formula.model.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashMultimap;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.spread.formula.expr.StringExpr;

class PackKeyTest {

    @Test
    void keysCombineTheSourceMembersOfTheFloatRow() {
        VFormula formula = new VFormula();
        ParamList params = new ParamList();
        params.add(new ParamItem(new StringExpr("dept|D01,proj|P1")));
        formula.initParam(params);
        Map<String, String> glBcmDimMap = new HashMap<>();
        glBcmDimMap.put("dept", "Department");
        glBcmDimMap.put("proj", "Project");
        HashMultimap<String, String> dimMap = HashMultimap.create();
        // dimMap holds the source members under GL dimension plus "_-" plus key prefix, so dept
        // gives 01 and 02 and proj gives P1, which makes 2×1 = 2 keys.
        dimMap.putAll("dept_-D", Arrays.asList("01", "02"));
        dimMap.put("proj_-P", "P1");
        PackKey key = new PackKey(Arrays.asList("D", "P"), Arrays.asList("Department", "Project"));
        List<String> keys = key.getKey(formula, glBcmDimMap, dimMap, null);
        // The keys are sorted first because HashMultimap gives no fixed order.
        Collections.sort(keys);
        assertEquals(Arrays.asList("01|P1", "02|P1"), keys);
        // Without Project in the key, proj has no float dimension, so getKey throws a
        // KDBizException with that message.
        PackKey noProject = new PackKey(Collections.singletonList("D"), Collections.singletonList("Department"));
        assertEquals("proj dim not in float.", assertThrows(KDBizException.class, () -> noProject.getKey(formula, glBcmDimMap, dimMap, null)).getMessage());
    }
}
