package kd.fi.bcm.business.permission.permclass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Permission classes of business objects: bcm_permclass_entity puts an object (entityname,
 * entityid) of a model into a permission class, and bcm_permclass_user gives a user a permission
 * (PermClassEnum value) on a class.
 */
public class PermClassEntityHelper {

    private static final String PERM_CLASS_ENTITY = "bcm_permclass_entity";

    private static final String PERM_CLASS_USER = "bcm_permclass_user";

    private PermClassEntityHelper() {
    }

    /**
     * The values are the permission strings read from bcm_permclass_user; getPermissionMap uses
     * them as keys.
     */
    public enum PermClassEnum {

        /**
         * PermissionServiceImpl maps these values onto PermEnum by position, so their order and
         * numbering must stay in step.
         */
        NOPERM("1"),

        READONLY("2"),

        READWRITE("3");

        private final String value;

        PermClassEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The permission-class rows (entityid, permclass) of the model's objects of the entity.
     */
    public static DynamicObject[] getTotalDimensionPermissionClass(long modelId, String entityName) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("entityname", "=", entityName));
        // Loads full objects rather than query rows, limited to these two fields.
        return BusinessDataServiceHelper.load(PERM_CLASS_ENTITY, "entityid,permclass", filter.toArray());
    }

    /**
     * Permission value -> ids of the model's objects of the entity that the user has with that
     * permission; an object whose class the user was given nothing on counts as NOPERM. Objects
     * without a permission class are not listed.
     */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId, String userId) {
        Map<Long, String> userPerms = new HashMap<>(16);
        // All of the user's class rows, in every model. If a class has two rows, the last row read
        // wins.
        QueryServiceHelper.query(PERM_CLASS_USER, "permclass,permission", new QFilter("user", "=", Long.parseLong(userId)).toArray())
                .forEach(row -> userPerms.put(row.getLong("permclass"), row.getString("permission")));
        ArrayListMultimap<String, Long> result = ArrayListMultimap.create();
        // modelId and userId must be numeric strings.
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId)).and(new QFilter("entityname", "=", entityName));
        QueryServiceHelper.query(PERM_CLASS_ENTITY, "entityid,permclass", filter.toArray())
                .forEach(row -> result.put(userPerms.getOrDefault(row.getLong("permclass"), PermClassEnum.NOPERM.getValue()), row.getLong("entityid")));
        return result;
    }

    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId) {
        // Same as getPermissionMap; it adds no batching of its own.
        return getPermissionMap(entityName, modelId, userId);
    }

    /**
     * Same, for the objects with these ids only.
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId, List<Long> entityIds) {
        ArrayListMultimap<String, Long> result = ArrayListMultimap.create();
        // Builds the full map first and then filters it; each contains on the List takes linear
        // time.
        getPermissionMap(entityName, modelId, userId).forEach((perm, id) -> {
            if (entityIds.contains(id)) {
                result.put(perm, id);
            }
        });
        return result;
    }

    /**
     * Drops the permission-class rows of the model's objects with these ids.
     */
    public static void deleteEntities(List<Long> entityIds, long modelId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("entityid", "in", entityIds));
        // Deletes only bcm_permclass_entity rows; the user rows of the classes stay.
        DeleteServiceHelper.delete(PERM_CLASS_ENTITY, filter.toArray());
    }
}
