// Stand-in for the host platform's parameter of a report list query: its filter and the report's custom parameters.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {

    private final Map<String, Object> customParam = new LinkedHashMap<String, Object>();
    private final FilterInfo filter;

    public ReportQueryParam(Map<String, Object> customParam, FilterInfo filter) {
        if (customParam != null) {
            this.customParam.putAll(customParam);
        }
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
