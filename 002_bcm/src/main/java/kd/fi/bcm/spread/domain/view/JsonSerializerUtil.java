package kd.fi.bcm.spread.domain.view;

import com.alibaba.fastjson.JSON;

/**
 * Reads a report sheet from the JSON a template stores, e.g. {"areas":[{"Account":["1001"]}]}.
 */
public class JsonSerializerUtil {

    /**
     * An empty or missing text gives a sheet without areas.
     */
    public static SpreadManager toSpreadManager(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new SpreadManager();
        }
        return JSON.parseObject(json, SpreadManager.class);
    }
}
