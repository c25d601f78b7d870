package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows for the report lists and their catalog trees.
 */
public class ReportListUtil {

    /**
     * Not meant to be instantiated. Everything here is static.
     */
    private ReportListUtil() {
    }

    /**
     * The rows (id, number, name, parent) of the entity that the filters keep, in the order given.
     */
    public static DynamicObjectCollection getCollection(String entityName, QFilter[] filters, String orderBy) {
        // The selected fields are fixed. The filters and the order string are passed on unchanged.
        return QueryServiceHelper.query(entityName, "id,number,name,parent", filters, orderBy);
    }
}
