// Stand-in for the sibling library's parameter reading service.
package kd.epm.epbs.business.paramsetting;

import java.util.function.Function;

import com.alibaba.fastjson.JSON;

/**
 * Reads the rows kept by ParamSettingServiceHelper.
 */
public final class ParamSettingService {

    private ParamSettingService() {
    }

    /**
     * The stored value of the parameter: a JSONObject or JSONArray for json text, else the text;
     * null when absent.
     */
    public static Object queryParamSetting(long modelId, String paramNumber) {
        String value = ParamSettingServiceHelper.getString(modelId, paramNumber);
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.startsWith("{") || text.startsWith("[")) {
            return JSON.parse(text);
        }
        return value;
    }

    /**
     * The stored value passed through the upgrader (which gets null when absent), as callers use it
     * to bring old data in line when reading.
     */
    public static Object queryParamSetting(long modelId, String paramNumber, Function<Object, Object> upgrader) {
        return upgrader.apply(queryParamSetting(modelId, paramNumber));
    }
}
