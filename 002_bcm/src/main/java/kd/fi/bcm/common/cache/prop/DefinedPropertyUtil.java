/*
 * Builds the list of custom-property field names for a dimension and turns it into a query
 * selector. The list is dpropertyid1 to dpropertyid10 by default, extended up to a per-dimension
 * limit read from the DefinedPropertyLimit parameter. Each list is held in the common cache per
 * dimension id.
 */
package kd.fi.bcm.common.cache.prop;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 处理自定义属性相关方法
 */
public class DefinedPropertyUtil {

    public static List<String> getDefinedProperty(Long dimId) {

        List<String> defaultProperty = Lists.newArrayList(
                "dpropertyid1", "dpropertyid2", "dpropertyid3", "dpropertyid4", "dpropertyid5",
                "dpropertyid6", "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10");
        // A null or 0 dimension id skips both the lookup and the cache and returns the ten default
        // fields.
        if (dimId == null || dimId == 0){
            return Collections.unmodifiableList(defaultProperty);
        }

        String dimNum = MemberReader.getDimensionNumById(dimId);
        // The loader runs only on a cache miss; dimNum is resolved beforehand on every call.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getDefinedProperty#" + dimId, () -> {
            String jsonStr = getStringParamNoModel("DefinedPropertyLimit");
            if (StringUtils.isEmpty(jsonStr)) {
                return Collections.unmodifiableList(defaultProperty);
            }
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            // The parameter is a JSON object keyed by dimension number; for example {"D1": 13} on
            // dimension D1 appends dpropertyid11 to 13, giving 13 fields, while a limit of 10 or
            // less adds nothing.
            if (jsonObject != null && jsonObject.containsKey(dimNum)) {
                int limit = jsonObject.getInteger(dimNum);
                for (int i = 11; i <= limit; i++) {
                    defaultProperty.add("dpropertyid" + i);
                }
            }
            return Collections.unmodifiableList(defaultProperty);
        });
    }

    public static String getSelector(Long dimId) {
        StringBuilder sb = new StringBuilder("id");
        // Example: the default list gives "id,dpropertyid1.number,...,dpropertyid10.number".
        getDefinedProperty(dimId).forEach(d -> sb.append(",").append(d).append(".number"));
        return sb.toString();
    }


    public static String getStringParamNoModel(String paramNum){
        // Model id 0 reads the parameter value that is not tied to a model.
        return ParamSettingServiceHelper.getString(0l, paramNum);
    }
}
