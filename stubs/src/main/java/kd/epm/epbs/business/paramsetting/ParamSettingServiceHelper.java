// Stand-in for the sibling library's parameter settings service (parameters kept in the ORM store).
package kd.epm.epbs.business.paramsetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters are rows of the entity "epbs_paramsetting" with the fields
 *   model  - the model (a row or its id); 0 or absent for a setting not bound to a model,
 *   number - the parameter number,
 *   value  - the value, as text.
 */
public final class ParamSettingServiceHelper {

    public static final String ENTITY = "epbs_paramsetting";

    private ParamSettingServiceHelper() {
    }

    /** The value of the parameter for the model (modelId 0: the unbound setting), or null. */
    public static String getString(long modelId, String paramNumber) {
        QFilter filter = new QFilter("number", "=", paramNumber);
        if (modelId == 0L) {
            filter.and(new QFilter("model", "=", 0L).or(new QFilter("model", "is null", null)));
        } else {
            filter.and(new QFilter("model", "=", modelId));
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", filter.toArray());
        return row == null ? null : row.getString("value");
    }
}
