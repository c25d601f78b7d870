/*
 * Loads the custom property definitions of one dimension from bcm_definedproperty and indexes them
 * four ways: property number to field (propertyn), field back to number, number to display name,
 * and number to id. getDimPropList builds one instance per dimension id and keeps it in the global
 * node cache.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

public class DimPropList implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, String> fieldMap = new HashMap<>(4);
    private Map<String, Long> fielIddMap = new HashMap<>(4);
    private Map<String, String> fieldNameMap = new HashMap<>(4);
    private Map<String, String> mapToField = new HashMap<>(4);
    private long dimensionId;

    public DimPropList(long dimensionId) {
        this.dimensionId = dimensionId;
        // The constructor runs the query, so each new instance reads from loadFromCache;
        // getDimPropList returns a cached instance instead.
        loadData();
    }

    private void loadData() {
        BusinessDataServiceHelper.loadFromCache(
                        "bcm_definedproperty",
                        "id,number,name,propertyn",
                        new QFilter("dimension.id", "=", dimensionId).toArray())
                    .values()
                    .forEach(
                            e -> {
                                // A later row with the same number or propertyn overwrites the
                                // earlier entry.
                                fieldMap.put(e.getString("number"), e.getString("propertyn"));
                                mapToField.put(e.getString("propertyn"), e.getString("number"));
                                fieldNameMap.put(e.getString("number"), e.getString("name"));
                                fielIddMap.put(e.getString("number"), e.getLong("id"));
                            });

    }

    public Set<String> getPropList() {
        // A live key view of fieldMap, not a copy.
        return fieldMap.keySet();
    }

    /**
     * Returns null for an unknown property number; MemberPropMamanger treats that as having no
     * value.
     */
    public String getFieldMapped(String propName) {
        return fieldMap.get(propName);
    }
    public String getFieldName(String propName) {
        return fieldNameMap.get(propName);
    }
    public Long getFieldId(String propName){return fielIddMap.get(propName);}


    public static DimPropList getDimPropList(long dimensionId) {
        // The cache key holds only the dimension id.
        return GlobalCacheServiceHelper.getOrLoadNode("DimPropList:" + dimensionId, () -> new DimPropList(dimensionId));
    }

    public Map<String, String> getMapToField() {
        return mapToField;
    }

    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }
}
