/*
 * Checks and prepares extended-dimension dataset queries. filterMapCheck validates the dimension
 * filter, and getColsTypeMapped resolves each selected column to the data type stored under an
 * extension group. getFieldsByType then splits those columns into calculable and non-calculable
 * sets by that type. getParentObject supplies the group's top node, which getColsTypeMapped
 * searches under, and getUserDimNumbers lists a model's non-system dimensions. Every lookup uses
 * the cached BusinessDataServiceHelper loads.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * description：数据集相关
 */
public class DataSetExtService {


    /**
     * 字段映射校验 -基本维度
     *
     * @param queryInfo
     * @return void
     */
    public void filterMapCheck(EdQueryComInfo queryInfo) {
        // Only key presence is checked: all seven dimensions must appear in the filter, whatever
        // their member arrays hold.
        if (!queryInfo.getDimFilter().containsKey(DimTypesEnum.SCENARIO.getNumber())
                || !queryInfo.getDimFilter().containsKey(DimTypesEnum.YEAR.getNumber())
                || !queryInfo.getDimFilter().containsKey(DimTypesEnum.PERIOD.getNumber())
                || !queryInfo.getDimFilter().containsKey(DimTypesEnum.ENTITY.getNumber())
                || !queryInfo.getDimFilter().containsKey(DimTypesEnum.CURRENCY.getNumber())
                || !queryInfo.getDimFilter().containsKey(DimTypesEnum.PROCESS.getNumber())
                || !queryInfo.getDimFilter().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())
        ) {
            throw new KDBizException(ResManager.loadKDString("设置拓展维数据集时，情景、财年、期间、组织、币种、过程和审计线索必须录入，请检查数据集后重试。", "DataSetExtService_1", "fi-bcm-business", new Object[0]));
        }
        //过程，审计线索只能填写一个
        if(queryInfo.getDimFilter().get(DimTypesEnum.PROCESS.getNumber()).length > 1
                || queryInfo.getDimFilter().get(DimTypesEnum.AUDITTRIAL.getNumber()).length > 1) {
            // Reached when process or audit trail lists more than one member. The earlier check
            // guarantees that both keys exist.
            throw new KDBizException(ResManager.loadKDString("过程、审计线索只能指定一个成员", "DataSetExtService_2", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 将字符串角标和数据类型映射
     *
     * @param cols
     * @param modelId
     * @param extGroup
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> getColsTypeMapped(String[] cols, Long modelId, String extGroup) {
        // Keeps the caller's column order, and a column with no matching child number maps to
        // null.
        Map<String, String> fieldMapped = new LinkedHashMap<>(8);
        Map<String, String> colsLoadMap = new HashMap<String, String>(8);
        // An empty cols array returns before any lookup.
        if (cols.length == 0) {
            return Maps.newLinkedHashMap();
        } else {
            // 根据selectFields，查询数据类型
            QFilter modelfilter = new QFilter("model", "=", modelId);
            // The group's top node is found by model and extGroup number, and only its direct
            // children are loaded.
            DynamicObject parentObject = getParentObject(modelId, extGroup);
            QFilter mappedfilter = new QFilter("parent", "=", parentObject.getLong("id"));
            final Collection<DynamicObject> list = BusinessDataServiceHelper.loadFromCache("bcm_structofextend",
                    "number, fieldmapped,datatype",
                    new QFilter[]{modelfilter, mappedfilter}).values();
            // Keys are child numbers. Two children with the same number make Collectors.toMap
            // throw IllegalStateException.
            colsLoadMap = list.stream()
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
                            dynamicObject -> dynamicObject.getString("datatype")));

            for (int i = 0; i < cols.length; i++) {
                String col = cols[i];
                // For example, cols ["f1","f9"], where only f1 exists as a child with datatype X,
                // give {f1=X, f9=null}.
                fieldMapped.put(col, colsLoadMap.get(col));
            }

        }
        return fieldMapped;
    }


    /**
     * 根据查询列上的滋生类型和加载出来的数据类型，返回需要做计算的return map
     *
     * @param fieldMappedForCols 查询列的角标，key-角标(字符串)，value-领域
     * @param fieldMappedForTypes 加载出来map key-角标(字符串)，value-数据类型
     * @param selectFieldsType selectFieldsType
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> getFieldsByType(Map<String, String> fieldMappedForCols, Map<String, String> fieldMappedForTypes, String selectFieldsType) {

        // 计算支持的类型
        final Map<String, String> canCals = new LinkedHashMap<>(8);
        // Default, currency, non-currency and proportion types count as calculable.
        final Set<String> caltype = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex());

        // Iterates the type map, so output order follows fieldMappedForTypes. "cal" keeps
        // calculable types, "uncal" keeps the rest, and any other selectFieldsType returns an
        // empty map. Values come from fieldMappedForCols and are null where it lacks the key.
        for (Map.Entry<String, String> s : fieldMappedForTypes.entrySet()) {
            if ("cal".equals(selectFieldsType) && caltype.contains(s.getValue())) {
                canCals.put(s.getKey(), fieldMappedForCols.get(s.getKey()));
            } else if ("uncal".equals(selectFieldsType) && !caltype.contains(s.getValue())) {
                canCals.put(s.getKey(), fieldMappedForCols.get(s.getKey()));
            }
        }
        return canCals;
    }

    /**
     * 获得拓展维的顶层节点
     *
     * @param modelId
     * @param extGroup
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public DynamicObject getParentObject(Long modelId, String extGroup) {
        // Matches the node whose number equals the group number within the model, loading only id,
        // grouptype and isparticipmerge.
        QFilter qfilter = new QFilter("model", "=", modelId).and("number", "=", extGroup);
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_structofextend", "id, grouptype, isparticipmerge", new QFilter[]{qfilter});
    }


    /**
     * 获得用户自定义维度
     *
     * @param modelId modelId
     * @return 用户自定义维度编码
     */
    public Set<String> getUserDimNumbers(Long modelId) {
        // 获得用户自定义维度
        QFilter isSys = new QFilter("issysdimension", "=", false);
        // Rows are loaded sorted by dseq, but the numbers are collected into a set, so that order
        // is lost.
        QFilter qModel = new QFilter("model", "=", modelId);
        Collection<DynamicObject> userDefines = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number,dseq,issysdimension", new QFilter[]{qModel, isSys}, "dseq").values();
        if (Objects.isNull(userDefines)) {
            return new HashSet<>(0);
        }
        return userDefines.stream().map(s -> s.getString("number")).collect(Collectors.toSet());
    }

}
