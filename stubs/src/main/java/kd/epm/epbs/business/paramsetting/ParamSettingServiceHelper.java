// Stand-in for the sibling library's parameter settings service (parameters kept in the ORM store).
package kd.epm.epbs.business.paramsetting;

import java.math.BigDecimal;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters are rows of the entity "epbs_paramsetting" with the fields
 *   model  - the model (a row or its id); 0 or absent for a setting not bound to a model,
 *   number - the parameter number,
 *   value  - the value, as text: a plain value ("true", "1", "0.5") or the json of a parameter
 *            with several fields ({"config": 1, "entryentity": [...]}).
 */
public final class ParamSettingServiceHelper {

    public static final String ENTITY = "epbs_paramsetting";

    private ParamSettingServiceHelper() {
    }

    /** The value of the parameter for the model (modelId 0: the unbound setting), or null. */
    public static String getString(long modelId, String paramNumber) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", filter(modelId, paramNumber).toArray());
        return row == null ? null : row.getString("value");
    }

    /** The value read as a flag ("true" in any case or "1"); false when absent. */
    public static boolean getBoolean(long modelId, String paramNumber) {
        String value = getString(modelId, paramNumber);
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /** The value as a number, or null when absent or empty. */
    public static BigDecimal getDecimal(long modelId, String paramNumber) {
        String value = getString(modelId, paramNumber);
        return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
    }

    /** The value as a json object, or null when absent or not a json object. */
    public static JSONObject getJSON(long modelId, String paramNumber) {
        Object value = ParamSettingService.queryParamSetting(modelId, paramNumber);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** One field of the json value, or null. */
    public static Object getJsonChildKey(long modelId, String paramNumber, String childKey) {
        JSONObject json = getJSON(modelId, paramNumber);
        return json == null ? null : json.get(childKey);
    }

    /** One field of the json value read as a flag (true, "true", 1, "1"); false when absent. */
    public static boolean getBooleanWithChild(long modelId, String paramNumber, String childKey) {
        Object value = getJsonChildKey(modelId, paramNumber, childKey);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * Stores the value the function makes from the stored one (see
     * ParamSettingService.queryParamSetting; null when absent). A json value is kept as its text.
     */
    public static void save(long modelId, String paramNumber, Function<Object, Object> valueMaker) {
        Object value = valueMaker.apply(ParamSettingService.queryParamSetting(modelId, paramNumber));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id", filter(modelId, paramNumber).toArray());
        if (row == null) {
            row = new DynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("number", paramNumber);
        }
        row.set("value", value == null ? null : value instanceof JSON ? ((JSON) value).toJSONString() : value.toString());
        MemoryStore.put(ENTITY, row);
    }

    static QFilter filter(long modelId, String paramNumber) {
        QFilter filter = new QFilter("number", "=", paramNumber);
        if (modelId == 0L) {
            filter.and(new QFilter("model", "=", 0L).or(new QFilter("model", "is null", null)));
        } else {
            filter.and(new QFilter("model", "=", modelId));
        }
        return filter;
    }
}
