package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Common property fields of members, written "property:value" (more parts may follow): the
 * members of a member entity whose property holds the value.
 */
public class CreateCommonFieldUtil {

    private CreateCommonFieldUtil() {
    }

    /**
     * Ids of the model's members of the entity whose property (first part) holds the value
     * (second part).
     */
    public static Set<Long> analysisCommonFiled(String memberModel, String commonField, Long modelId) {
        // For example, "orgtype:1" gives property "orgtype" and value "1". A field without ":"
        // fails at parts[1].
        String[] parts = commonField.split(":");
        // The value is compared as the text after the first ":".
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter(parts[0], "=", parts[1]));
        Set<Long> ids = new HashSet<>(16);
        QueryServiceHelper.query(memberModel, "id", filter.toArray()).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The key of a property on a member entity, e.g. "bcm_entitymembertree.orgtype".
     */
    public static String getField(String property, String memberModel) {
        return memberModel + "." + property;
    }

    /**
     * The shown name of a common field: its value part.
     */
    public static String getName(String[] parts) {
        // parts must hold at least two entries.
        return parts[1];
    }
}
