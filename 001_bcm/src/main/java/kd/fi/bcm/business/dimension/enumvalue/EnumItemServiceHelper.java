package kd.fi.bcm.business.dimension.enumvalue;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the values of enum items (bcm_enumvalue rows: id, enumitemid, datatype, enumvalue).
 */
public class EnumItemServiceHelper {

    /**
     * Both queries read the same fields, so their rows can be handled alike.
     */
    private static final String VALUE_FIELDS = "id,enumitemid,datatype,enumvalue";

    private EnumItemServiceHelper() {
    }

    /**
     * The values of the given enum items, in stored order.
     */
    public static DynamicObjectCollection queryEnumValue(Set<Long> enumItemIds) {
        // Rows come back sorted by id.
        return QueryServiceHelper.query("bcm_enumvalue", VALUE_FIELDS,
                new QFilter[] { new QFilter("enumitemid", "in", enumItemIds) }, "id");
    }

    /**
     * The enum values with the given ids.
     */
    public static DynamicObjectCollection queryEnumValueByValueId(Set<Long> valueIds) {
        // Sorted by id, like queryEnumValue; ids that match no row are simply absent.
        return QueryServiceHelper.query("bcm_enumvalue", VALUE_FIELDS,
                new QFilter[] { new QFilter("id", "in", valueIds) }, "id");
    }
}
