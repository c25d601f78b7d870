/*
 * Maps the column numbers and dimension numbers of one model's extend group to their "fieldmapped"
 * field names. Each lookup table is queried on its first use and cached on the instance, so later
 * calls with other arrays reuse it. Results are LinkedHashMaps in the order of the input array.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 标准扩展模型定义列的映射关系公共处理
 */
public class ExtFieldMappedService {

    private Long modelId;
    private String extGroup;
    /**
     * Dimension number to mapped field for the whole model; null until getDimsFieldMapped first
     * runs.
     */
    private Map<String, String> dimsLoadMap;
    /**
     * Column number to mapped field for the children of the group's parent row; null until
     * getColsFieldMapped first runs.
     */
    private Map<String, String> colsLoadMap;

    public ExtFieldMappedService(Long modelId, String extGroup){
        this.modelId = modelId;
        this.extGroup = extGroup;
    }

    /**
     * 扩展结构定义的列映射
     * @param cols
     * @return
     */
    public Map<String, String> getColsFieldMapped(String[] cols){
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        // An empty array returns an empty map before any query, while a null array throws on
        // length.
        if(cols.length ==0){
            return fieldMapped;
        }
        QFilter modelfilter = new QFilter("model", "=", this.modelId);
        // 获取扩展成员字典id
        DynamicObject parentObject = getParentObject();
        QFilter mappedfilter = new QFilter("parent", "=", parentObject.getLong("id"));

        if(this.colsLoadMap == null){
            // Collectors.toMap throws on a duplicate number and also on a null fieldmapped value,
            // so every child row must carry a distinct number and a mapping.
            this.colsLoadMap = QueryServiceHelper.query("bcm_structofextend", "number, fieldmapped",
                            new QFilter[]{modelfilter, mappedfilter}).stream()
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("fieldmapped")));
        }
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            // A column that is not a child of the group maps to null.
            fieldMapped.put(col, this.colsLoadMap.get(col));
        }
        return fieldMapped;
    }

    public DynamicObject getParentObject(){
        QFilter qfilter = new QFilter("model", "=", this.modelId).and("number", "=", this.extGroup);
        return QueryServiceHelper.queryOne("bcm_structofextend", "id, grouptype, isparticipmerge", new QFilter[]{qfilter});
    }

    /**
     * 扩展模型定义的维度关系获取
     * @param dims 扩展模型维度编码
     * @return 扩展模型维度定义字段映射关系
     */
    public Map<String, String> getDimsFieldMapped(String[] dims){
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        if(dims.length ==0){
            return fieldMapped;
        }
        QFilter filter = new QFilter("model", "=", this.modelId);
        if(this.dimsLoadMap == null){
            this.dimsLoadMap = QueryServiceHelper.query("bcm_dimension", "number, fieldmapped",
                            new QFilter[]{filter}).stream()
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("fieldmapped")));
        }

        for (int i = 0; i < dims.length; i++) {
            String dim = dims[i];
            String mapped = dimsLoadMap.get(dim);
            // With no stored mapping, a system dimension falls back to its enum sign and any other
            // dimension maps to its own number.
            if(StringUtils.isEmpty(mapped)){
                if(SysDimensionEnum.getEnumByNumber(dim) == null){
                    mapped = dim;
                }else {
                    mapped = SysDimensionEnum.getEnumByNumber(dim).getSign();
                }
            }
            fieldMapped.put(dim, mapped);
        }
        return fieldMapped;
    }
}
