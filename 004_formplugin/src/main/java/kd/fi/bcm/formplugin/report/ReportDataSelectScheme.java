package kd.fi.bcm.formplugin.report;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * The preset data-select schemes of a report: the report page keeps, under "reportDataSelectScheme",
 * a JSON object scheme number -> {dimension number: member id}, and its model under "KEY_MODEL_ID".
 */
public class ReportDataSelectScheme {

    public static final String CACHE_KEY = "reportDataSelectScheme";

    private final SchemeContext schemeContext;
    private final JSONObject schemes;

    /**
     * The scheme context is resolved once for the model, so every search uses the same dimensions.
     */
    private ReportDataSelectScheme(long modelId, JSONObject schemes) {
        this.schemeContext = SchemeContext.getInstance(modelId);
        this.schemes = schemes;
    }

    public static ReportDataSelectScheme getReportDataSelectScheme(IPageCache pageCache) {
        String text = pageCache.get(CACHE_KEY);
        // A missing or empty cache entry means there are no schemes, so every search then returns
        // an empty map.
        JSONObject schemes = text == null || text.isEmpty() ? new JSONObject() : JSONObject.parseObject(text);
        // KEY_MODEL_ID must hold a decimal long; if the entry is missing, Long.parseLong throws
        // NumberFormatException.
        return new ReportDataSelectScheme(Long.parseLong(pageCache.get("KEY_MODEL_ID")), schemes);
    }

    /** The model's dimensions. */
    public SchemeContext getSchemeContext() {
        return schemeContext;
    }

    /**
     * Dimension number -> its member (id, number, name) the scheme of the number sets; empty for
     * an unknown scheme.
     */
    public Map<String, DynamicObject> searchSchemeByNumber(String number) {
        Map<String, DynamicObject> result = new HashMap<>(8);
        JSONObject scheme = number == null ? null : schemes.getJSONObject(number);
        if (scheme == null) {
            return result;
        }
        for (String dimNumber : scheme.keySet()) {
            Dimension dim = schemeContext.getDimensionByNumber(dimNumber);
            // A dimension number the model does not know is skipped, and the rest of the scheme is
            // still read.
            if (dim == null) {
                continue;
            }
            DynamicObject member = QueryServiceHelper.queryOne(dim.getMembermodel(), "id,number,name",
                    new kd.bos.orm.query.QFilter("id", "=", scheme.getLong(dimNumber)).toArray());
            // A member id that finds no row is left out, so the map can hold fewer dimensions than
            // the scheme.
            if (member != null) {
                result.put(dimNumber, member);
            }
        }
        return result;
    }
}
