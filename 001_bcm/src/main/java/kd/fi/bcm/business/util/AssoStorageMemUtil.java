/*
 * Resolves, for each model, which dimension members are linked to an associated storage member and
 * what that member's number is. The result is a Guava table of dimension number, member number and
 * associated member number. Resolution only happens when the model's CM043 parameter is on, and
 * only for dimensions whose member model is in ENTITY_NAMES. Per-dimension lookups go through the
 * common cache. getAllAssoMembersExcludeOrg narrows the table for organizations in the CM043
 * exception list. getDataTypeByMem separately maps a member's data type to the data-type codes and
 * enum item ids that match it.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.lang3.StringUtils;

public class AssoStorageMemUtil {
    public static final String assoMembInModel = "assoMembInModel";
    /**
     * Member-tree entities whose dimensions can carry associations; the dimension's membermodel
     * value is also the entity queried in getAssoByDim.
     */
    public static final List<String> ENTITY_NAMES = Arrays.asList(
            "bcm_accountmembertree",
            "bcm_icmembertree",
            "bcm_userdefinedmembertree",
            "bcm_processmembertree",
            "bcm_audittrialmembertree",
            "bcm_mycompanymembertree",
            "bcm_rulemembertree");


    /**
     * Returns "datatype" with the matching type codes and "edatatype" with the ids of the
     * dimension's enum items of that type. An unmatched type leaves the map empty, and a type with
     * no enum items puts null under "edatatype".
     */
    public static Map<String, List<Object>> getDataTypeByMem(DynamicObject dynamicObject) {
        Map<String, List<Object>> map = new HashMap<>(16);
        String datatype = dynamicObject.getString("datatype");
        List<Object> defaultType = Arrays.asList("0", "1");
        String numerType = "2";
        String textType = "3";
        String dateType = "4";
        String rateType = "5";

        QFilter qf = new QFilter("dimension", "=", dynamicObject.getLong("dimension"));
        DynamicObjectCollection enumItems = QueryServiceHelper.query("bcm_enumitem", "id, datatype", qf.toArray());

        // On duplicate enum item ids, the first datatype is kept.
        Map<Long, String> euId2Dts = enumItems.stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("datatype"), (v1, v2) -> v1));

        Map<String, List<Object>> dt2Ids = new HashMap<>(16);
        // Groups enum item ids by their datatype so each branch below can pick the ids of one
        // type.
        enumItems.forEach(x -> {
            List<Object> ids = dt2Ids.computeIfAbsent(x.getString("datatype"), k -> new ArrayList<>(10));
            ids.add(x.getLong("id"));
        });

        // An enum-typed member takes the datatype of its referenced enum item. If that item is not
        // in this dimension, datatype becomes null and no branch matches.
        if (DataTypeEnum.ENUMTP.index.equals(datatype)) {
            datatype = euId2Dts.get(dynamicObject.getLong("enumitem"));
        }
        // Codes "0" and "1" are treated as one group. For example, datatype "0" yields datatype
        // [0, 1] but edatatype holds only the items whose datatype is "1".
        if (defaultType.contains(datatype)) {
            map.put("datatype", defaultType);
            map.put("edatatype", dt2Ids.get("1"));
        } else if (DataTypeEnum.UNCURRENCY.index.equals(datatype)) {
            map.put("datatype", Collections.singletonList(numerType));
            map.put("edatatype", dt2Ids.get(numerType));
        } else if (DataTypeEnum.TXT.index.equals(datatype)) {
            map.put("datatype", Collections.singletonList(textType));
            map.put("edatatype", dt2Ids.get(textType));
        } else if (DataTypeEnum.DATETP.index.equals(datatype)) {
            map.put("datatype", Collections.singletonList(dateType));
            map.put("edatatype", dt2Ids.get(dateType));
        } else if (DataTypeEnum.PROPORTION.index.equals(datatype)) {
            map.put("datatype", Collections.singletonList(rateType));
            map.put("edatatype", dt2Ids.get(rateType));
        }
        return map;
    }


    public static Table<String,String,String> getAllAssoMembers(String modelNum){
        long modelId = MemberReader.findModelIdByNum(modelNum);
        // <维度编码, 成员编码, 对应主数据成员编码>
        return getAllAssoMembers(modelId);
    }

    /**
     * Same table as getAllAssoMembers. When CM043's exception list contains the organization, it
     * is cut down to the MYCOMPANY row only; an empty orgNum skips the check.
     */
    public static Table<String, String, String> getAllAssoMembersExcludeOrg(String modelNum, String orgNum) {
        long modelId = MemberReader.findModelIdByNum(modelNum);
        // <维度编码, 成员编码, 对应主数据成员编码>
        Table<String, String, String> assoMemMap = getAllAssoMembers(modelId);
        if (!StringUtils.isEmpty(orgNum)) {
            // The exception config is cached per thread and model.
            Pair<Object, Set<String>> isOpen2ExtOrgs = (Pair<Object, Set<String>>) ThreadCache.get("isOpen2ExtOrgs" + modelId,
                    () -> ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM043"));
            if (ConfigServiceHelper.resolverConfigParam(isOpen2ExtOrgs.p1)) {
                // Resolves the organization's stored number within the entity dimension. The
                // thread cache key uses only orgNum, not the model.
                String orgRealNum = (String) ThreadCache.get("on" + orgNum,
                        () -> MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNum).getNumber());
                if (isOpen2ExtOrgs.p2.contains(orgRealNum)) {
                    Table<String, String, String> newAssoMemMap = HashBasedTable.create();
                    // 组织在例外列表中时，只保留我的公司维度的关联成员
                    if (assoMemMap.row(DimTypesEnum.MYCOMPANY.getNumber()) != null) {
                        for (Map.Entry<String, String> entry : assoMemMap.row(DimTypesEnum.MYCOMPANY.getNumber()).entrySet()) {
                            newAssoMemMap.put(DimTypesEnum.MYCOMPANY.getNumber(), entry.getKey(), entry.getValue());
                        }
                    }
                    return newAssoMemMap;
                }
            }
        }
        return assoMemMap;
    }

    /**
     * Returns an empty table when CM043 is off or no matching dimension exists. For example, if
     * account dimension "AC" has member "1001" linked to "6001", the table gets the cell (AC,
     * 1001) = 6001.
     */
    @SuppressWarnings("unchecked")
    public static Table<String,String,String> getAllAssoMembers(long modelId) {

        // 返回<维度编码, 成员编码, 对应主数据成员编码>
        Table<String, String, String> assoMemMap = HashBasedTable.create();

        // 模型未开启该参数时返回空表
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM043")){
            return assoMemMap;
        }

        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("membermodel", "in", ENTITY_NAMES);

        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,membermodel", qf.toArray());
        if (CollectionUtils.isEmpty(dims)) {
            return assoMemMap;
        }
        dims.forEach(dim -> {
            // 获取成员编码，对应主数据成员编码
            Map<String, String> assoMaps = getAssoByDim(modelId, dim.getLong("id"), dim.getString("membermodel"));
            assoMaps.forEach((k, v) -> { // 过滤编码为空的成员
                // Members with an empty number, or an empty associated number, are left out of the
                // table.
                if (StringUtils.isNotEmpty(k) && StringUtils.isNotEmpty(v)) {
                    assoMemMap.put(dim.getString("number"), k, v);
                }
            });
        });

        return assoMemMap;
    }

    /**
     * Loads, from entityName, each member of the dimension whose assostoremem is non-zero, keyed
     * by member number. The cache key holds only model and dimension ids, so later calls for that
     * pair get the cached map whatever entityName they pass.
     */
    public static Map<String, String> getAssoByDim(long modelId, long dimId, String entityName) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAssoByDim_" + modelId + "_" + dimId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("dimension", "=", dimId));
            filter.and(new QFilter("assostoremem", "!=", 0L));
            DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "number,assostoremem.number", filter.toArray());
            Map<String, String> assoMaps = new HashMap<>(docs.size());
            docs.forEach(d -> {
                // A repeated member number keeps the last associated number read.
                String s = assoMaps.put(d.getString("number"), d.getString("assostoremem.number"));
            });
            return assoMaps;
        });
    }
}
