/*
 * Groups the member numbers of a list of cell maps by dimension, then asks the model's permission
 * service which of those members have no permission, and returns one set per dimension.
 */
package kd.fi.bcm.formplugin.linkdata.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 *  Description:  联动数据追溯助手类
 */

public class LinkDataTraceHelper {
    /**
     * 获取各成员维度下无权限成员
     *
     * @param modelId 模型id
     * @param dimMaps 维度编码到成员编码的映射列表
     * @return 维度编码到无权限成员编码集合的映射
     */
    public static Map<String, Set<String>> getNoPermMap(long modelId, List<Map<String, Object>> dimMaps) {
        PermissionService permissionService=PermissionServiceImpl.getInstance(modelId);
        Map<String, Set<String>> allPermMap = new HashMap<>(16);

        // Every key except "cellValue" is treated as a dimension number, and values go through
        // toString, so each must be non-null. Repeats collapse: two rows with Entity "A" and "B"
        // give Entity -> {A, B}.
        dimMaps.forEach((map) -> {
            for (Map.Entry<String, Object> entry1 : map.entrySet()) {
                if (!"cellValue".equals(entry1.getKey())){
                    allPermMap.computeIfAbsent(entry1.getKey(), k -> new HashSet<>())
                            .add(entry1.getValue().toString());
                }
            }
        });
        Map<String, Set<String>> noPermMap = new HashMap<>(16);
        // Each dimension number is resolved to its entity number and dimension id before the
        // permission check; a result is stored for each dimension, even when it is empty.
        for (Map.Entry<String, Set<String>> entry : allPermMap.entrySet()) {
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(entry.getKey());
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, entry.getKey());
            Set<String> nums = permissionService.matchNoPermMembersByNum(dimensionId, entityNum, entry.getValue());
            noPermMap.put(entry.getKey(), nums);
        }
        return noPermMap;
    }
}
