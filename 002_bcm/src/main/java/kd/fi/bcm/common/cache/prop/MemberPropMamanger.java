/*
 * Loads, for one dimension, each member that has at least one custom property set, and keeps each
 * member's property values keyed by member id. getPropVal maps a property number to its field
 * through DimPropList, then reads the value from that member's MemberPropValList. Managers are
 * cached per dimension id in the global node cache.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class MemberPropMamanger implements Serializable {
    private static final long serialVersionUID = 1L;
    private long dimensionId;
    private Map<Long, MemberPropValList> memberPropMap = new HashMap<>(16);

    public MemberPropMamanger(long dimensionId, String dimNumber, String modelNumber) {
        this.dimensionId = dimensionId;
        load(dimNumber, modelNumber);
    }

    public Map<Long, MemberPropValList> getMemberPropMap() {
        return memberPropMap;
    }

    public static MemberPropMamanger getMemberPropMamanger(long dimensionId, String dimNumber, String modelNumber) {
        // The key uses only dimensionId; dimNumber and modelNumber matter only when the manager is
        // first built, so a later call with other numbers gets the cached one.
        return GlobalCacheServiceHelper.getOrLoadNode("MemberPropMamanger:" + dimensionId, () -> new MemberPropMamanger(dimensionId, dimNumber, modelNumber));
    }

    private void load(String dimNumber, String modelNumber) {
        QFBuilder qf = new QFBuilder();
        qf.add("dimension.id", "=", dimensionId);
        QFBuilder orqf = new QFBuilder();
        // Builds an OR of "field != 0" over every custom property field, ANDed with the dimension
        // filter, so members whose fields are all 0 are skipped; the ten default fields give ten
        // OR terms.
        DefinedPropertyUtil.getDefinedProperty(dimensionId).forEach(f -> orqf.or(f, "!=", 0L));
        qf.and(orqf);
        QueryServiceHelper
                .query(
                        MemberReader.getEntityNumberByDim(modelNumber, dimNumber),
                        DefinedPropertyUtil.getSelector(dimensionId),
                        qf.toArray())
                .forEach(
                        m -> {
                            // A later row with the same id replaces the earlier entry.
                            MemberPropValList list = memberPropMap.put(m.getLong("id"), new MemberPropValList(dimensionId, m));
                        });
    }

    public String getPropVal(long memberId, String dimProp) {
        MemberPropValList vlist = memberPropMap.get(memberId);
        DimPropList plist = DimPropList.getDimPropList(dimensionId);
        String fieldName = plist.getFieldMapped(dimProp);
        // Returns null when the member was not loaded or the property number is not defined for
        // the dimension.
        if (vlist != null && fieldName != null) {
            return vlist.getPropVal(fieldName);
        }
        return null;
    }
}
