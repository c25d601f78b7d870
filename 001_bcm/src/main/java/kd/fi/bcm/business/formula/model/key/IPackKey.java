package kd.fi.bcm.business.formula.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Builds lookup keys for a formula's float members. Implementations override equals and hashCode,
 * so instances can be used as map keys.
 */
public interface IPackKey {

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    /**
     * 生成MapKey
     *
     * @param formula      公式
     * @param glBcmDimMap  glBcmDimMap
     * @param dimMap       dimMap
     * @param param2BcmDim param2BcmDim
     * @return List<String> keys
     */
    List<String> getKey(IFormula formula, Map<String, String> glBcmDimMap, HashMultimap<String, String> dimMap,
            Table<String, String, String> param2BcmDim);

    /**
     * Like getKey, but may narrow the keys against existing results passed in the last argument.
     */
    List<String> getKeyByRes(IFormula formula, Map<String, String> glBcmDimMap,
            HashMultimap<String, String> dimMap, Object object);
}
