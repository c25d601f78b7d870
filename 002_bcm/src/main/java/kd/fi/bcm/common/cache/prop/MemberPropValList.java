/*
 * Holds one member's custom property values. For each field name from DefinedPropertyUtil it reads
 * the row's "<field>.number" value and keeps only non-empty ones, keyed by field name.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

public class MemberPropValList implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, String> fieldValMap = new HashMap<>();

    public MemberPropValList(DynamicObject dyna) {
        // A null dimension id makes getDefinedProperty return the ten default fields.
        fillData(null, dyna);
    }

    public MemberPropValList(Long dimId, DynamicObject dyna) {
        fillData(dimId, dyna);
    }

    private void fillData(Long dimId, DynamicObject dyna) {
        if (dyna != null) {
            for (String prop : DefinedPropertyUtil.getDefinedProperty(dimId)) {
                String propValue = dyna.getString(prop + ".number");
                // Null or empty values are left out, so getPropVal returns null for them.
                if (!StringUtils.isEmpty(propValue)) {
                    fieldValMap.put(prop, propValue);
                }
            }
        }
    }


    public String getPropVal(String dimProp) {
        return fieldValMap.get(dimProp);
    }

    public Map<String, String> getFieldValMap() {
        return fieldValMap;
    }
}
