package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Reading import rows and saved members.
 */
public final class ImportHelper {

    private ImportHelper() {
    }

    /**
     * The value at the dotted path of the row ("parent.number" reads the number of the row's
     * parent object); "" when the path holds nothing.
     */
    public static Object getImportBillProp(ImportBillData bill, String path) {
        Object value = bill.getData();
        // Splits on the literal dot; a path without dots reads a single key.
        for (String part : path.split("\\.")) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(part);
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get(part);
            } else {
                value = null;
            }
            // A missing value at any step gives "" rather than null, so callers can call toString
            // without a check.
            if (value == null) {
                return "";
            }
        }
        return value;
    }

    public static String getNumber(DynamicObject member) {
        return member.getString("number");
    }

    /** Whether the row is a share member. */
    public static boolean isShareType(Map<String, Object> data) {
        // String.valueOf turns a missing storage type into "null", so a row without one never
        // counts as a share.
        return StorageTypeEnum.SHARE.getOIndex().equals(String.valueOf(data.get("storagetype")));
    }

    /** The id of the base data in the field, whether it holds the row or the id; 0 for none. */
    public static long getBaseDataIdCompatible(DynamicObject dy, String field) {
        Object value = dy.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Any other value, including null or a numeric string, gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
