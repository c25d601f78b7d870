package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Member fields of a model read once per dimension: the members a dimension's filter selects, with
 * the fields set for it, kept by the custom key field ("id" unless set).
 */
public class MemberMsgCache {

    private final Long modelId;
    private String customKey = "id";
    private final Map<String, String> selectFields = new HashMap<>(4);
    private final Map<String, QFilter> customFilters = new HashMap<>(4);
    private final Map<String, Map<String, DynamicObject>> loaded = new HashMap<>(4);

    public MemberMsgCache(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * This must be set before a dimension is first read; members already loaded stay keyed by the
     * old field.
     */
    public void setCustomKey(String customKey) {
        this.customKey = customKey;
    }

    public void setSelectfiled(String dimNumber, String fields) {
        selectFields.put(dimNumber, fields);
    }

    public void addCustomFilter(String dimNumber, QFilter filter) {
        customFilters.put(dimNumber, filter);
    }

    /**
     * One field of the dimension's member with that key; null when no selected member has it.
     */
    public Object getMsg(String dimNumber, String key, String field) {
        // Only the first call for a dimension queries. Filters or fields set after that call are
        // not applied to it.
        DynamicObject member = loaded.computeIfAbsent(dimNumber, this::load).get(key);
        return member == null ? null : member.get(field);
    }

    private Map<String, DynamicObject> load(String dimNumber) {
        String entityName = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(modelId), dimNumber);
        QFilter filter = new QFilter("model", "=", modelId);
        if (customFilters.containsKey(dimNumber)) {
            filter.and(customFilters.get(dimNumber));
        }
        String fields = selectFields.getOrDefault(dimNumber, "id");
        // The key field is added when it is not one of the whole comma-separated names. With
        // "id,number", key "number" is left as it is and key "name" gives "id,number,name".
        if (!("," + fields + ",").contains("," + customKey + ",")) {
            fields = fields + "," + customKey;
        }
        Map<String, DynamicObject> members = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityName, fields, filter.toArray())) {
            // Keys are compared as text, so callers pass ids as strings; members sharing a key
            // value keep the one read last.
            members.put(row.getString(customKey), row);
        }
        return members;
    }
}
