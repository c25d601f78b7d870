package kd.fi.bcm.business.adjust.link;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Reads the linkage configurations (bcm_linkagemapping) of a model.
 */
public class LinkageMappingServiceHelper {

    /**
     * The ids of the model's linkage configurations for the scenario.
     */
    public static List<Long> queryIds(long modelId, long scenario) {
        // Both model and scenario must match. A scenario without configurations gives an empty
        // list, not null.
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("scenario.id", "=", scenario));
        return QueryServiceHelper.query("bcm_linkagemapping", "id", qf.toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The entity scope a linkage configuration applies to, from its "applyentity" rows (a member, entitymeb, or
     * else a property value, propertyvalue, with its range, entityrange); rows marked entityisexcept are left
     * out. Null when no row limits the scope.
     */
    public static DimensionScope getApplyEntityScope(long modelId, DynamicObject link) {
        Map<Long, Integer> idRanges = new HashMap<>(16);
        for (DynamicObject row : link.getDynamicObjectCollection("applyentity")) {
            if (row.getBoolean("entityisexcept")) {
                continue;
            }
            // When a row has both a member and a property value, the member is used. The property
            // value is read only when entitymeb is empty.
            DynamicObject member = row.getDynamicObject("entitymeb") != null ? row.getDynamicObject("entitymeb")
                    : row.getDynamicObject("propertyvalue");
            if (member != null) {
                // Ids are keyed once, so a later row with the same id replaces the range of an
                // earlier one.
                idRanges.put(member.getLong("id"), row.getInt("entityrange"));
            }
        }
        // Null rather than an empty scope when every row is excepted or has neither a member nor a
        // property value.
        if (idRanges.isEmpty()) {
            return null;
        }
        return new DimensionScope(String.valueOf(modelId),
                SchemeContext.getInstance(modelId).getDimensionByNumber(PresetConstant.ENTITY_DIM), idRanges);
    }

    /**
     * Whether the data member matches the linkage member: a linkage without a member matches any; otherwise the
     * same member, or unless onlySelf a member below it.
     */
    public static boolean checkIsMatch(VersionParam versionParam, IDNumberTreeNode link, IDNumberTreeNode srcData, boolean onlySelf) {
        // Compared by identity with NotFoundTreeNode. A linkage without a member matches even a
        // data member that was not found.
        if (link == IDNumberTreeNode.NotFoundTreeNode) {
            return true;
        }
        if (srcData == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        if (link.getId().equals(srcData.getId())) {
            return true;
        }
        if (!onlySelf) {
            // Walks every ancestor up to the root, so a member any number of levels below the
            // linkage member matches.
            for (IDNumberTreeNode up = srcData.getParent(); up != null; up = up.getParent()) {
                if (link.getId().equals(up.getId())) {
                    return true;
                }
            }
        }
        return false;
    }
}
