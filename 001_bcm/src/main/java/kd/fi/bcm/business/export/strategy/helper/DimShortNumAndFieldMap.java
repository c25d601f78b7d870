/*
 * Builds, for one model, an immutable lookup from dimension short codes to the export table's
 * column names. The lookup joins seven built-in dimensions with the model's custom dimensions,
 * which come from the per-request UserDefinedDimShortNumAndFieldMapCache. The constructor computes
 * everything, and the object is only read afterwards. It also works out which dimension columns
 * the Excel export should hide: mapped codes the model does not list, plus the unused custom slots
 * counted down from C6.
 */
package kd.fi.bcm.business.export.strategy.helper;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.export.EffectiveDimensionEnum;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 导出表中, 维度的编码与字段对应的数据结构
 */
public class DimShortNumAndFieldMap {
    private long modelId;
    private Map<String, String> fixedDimShortNumAndFieldMap;
    private Map<String, String> dimShortNumAndFieldMap;
    /**
     * 该模型下的自定义维度的数量
     */
    private int userDefinedDimsSize;

    /**
     * 模型下可用的自定义维度总数(C1 ~ C6)
     */
    private int userDefinedDimTotalSize;

    public DimShortNumAndFieldMap(long modelId) {
        this.fixedDimShortNumAndFieldMap = new HashMap<>(16);
        this.modelId = modelId;
        this.userDefinedDimsSize = 0;
        this.userDefinedDimTotalSize = 6;
        // Order matters: the fixed map must be filled before the custom map is merged into it.
        setFixedDimShortNumFieldMap();
        setUserDefinedDimShortNumFieldMap(modelId);
    }

    /**
     * 设置内置维度到表字段的映射
     */
    private void setFixedDimShortNumFieldMap() {
        fixedDimShortNumAndFieldMap.put("CT", "effectivecombinationct");
        fixedDimShortNumAndFieldMap.put("DS", "effectivecombinationds");
        fixedDimShortNumAndFieldMap.put("AT", "effectivecombinationat");
        fixedDimShortNumAndFieldMap.put("IC", "effectivecombinationic");
        fixedDimShortNumAndFieldMap.put("MG", "effectivecombinationmg");
        fixedDimShortNumAndFieldMap.put("A", "effectivecombinationa");
        fixedDimShortNumAndFieldMap.put("P", "effectivecombinationp");
    }

    /**
     * 设置自定义维度到表字段的映射
     */
    private void setUserDefinedDimShortNumFieldMap(long modelId) {
        Map<String, String> userDefinedDimShortNumAndFieldMap = UserDefinedDimShortNumAndFieldMapCache.getFieldMap(modelId);
        // A null result counts as no custom dimensions.
        userDefinedDimsSize = userDefinedDimShortNumAndFieldMap == null ? 0 : userDefinedDimShortNumAndFieldMap.size();
        Map<String, String> tempMap = new HashMap<>(16);
        if (userDefinedDimShortNumAndFieldMap != null) {
            tempMap.putAll(fixedDimShortNumAndFieldMap);
            // Custom entries are put last, so if a custom short code equals a built-in one, the
            // custom column wins.
            tempMap.putAll(userDefinedDimShortNumAndFieldMap);
        }
        // Takes an immutable snapshot, so later changes to the cached map do not show up here.
        dimShortNumAndFieldMap = ImmutableMap.copyOf(tempMap);
    }

    /**
     * 根据维度短码获取该维度的字段名
     */
    public String getColFieldByDimShortNumber(String shortNumber) {
        // Returns null for a short code that is not in the combined map.
        return dimShortNumAndFieldMap.get(shortNumber);
    }





    /**
     * 返回需要在excel表中隐藏所需要的字段
     */
    public Map<String, String> getShouldHiddenDimShortNumAndFieldMap() {
        // These are the dimension numbers the model itself lists, looked up through its model
        // number.
        Set<String> allShowDims = new HashSet<>(MemberReader.getDimensionNumber2nameMap(MemberReader.findModelNumberById(modelId)).keySet());
        Set<String> allValidDims = new HashSet<>(dimShortNumAndFieldMap.keySet());
        // After this, only mapped codes that the model does not list remain.
        allValidDims.removeAll(allShowDims);
        Set<String> shouldHiddenUserDefinedDims = addShouldHiddenUserDefinedDims();
        allValidDims.addAll(shouldHiddenUserDefinedDims);
        Map<String, String> ans = new HashMap<>(allValidDims.size());
        Map<String, String> enumMap = EffectiveDimensionEnum.getAllEnumMap("dimension");
        for (String validDim : allValidDims) {
            // The value is the display text from the "dimension" enum map, or null if the enum
            // lacks that code.
            ans.put(validDim, enumMap.get(validDim));
        }
        return ans;
    }

    /**
     * 自定义维度里只有6个可用, 未使用的自定义维度(从C6往前)需要隐藏
     */
    private Set<String> addShouldHiddenUserDefinedDims() {
        // Example: a model with 4 custom dimensions gives size 2, so C6 and C5 are hidden.
        int size = userDefinedDimTotalSize - userDefinedDimsSize;
        Set<String> ans = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            ans.add("C" + (userDefinedDimTotalSize - i));
        }
        return ans;
    }
}
