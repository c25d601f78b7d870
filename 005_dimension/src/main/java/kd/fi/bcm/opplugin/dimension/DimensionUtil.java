package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tree lookups of the member save operations.
 */
public class DimensionUtil {

    private DimensionUtil() {
    }

    /**
     * The id (as text) of the model's node with that number in the tree entity, "0" when there is
     * none; algoKey names the query.
     */
    public static String getParentid(String modelId, String treeEntity, String number, String algoKey) {
        // modelId must be numeric text, because Long.parseLong throws NumberFormatException
        // otherwise.
        DynamicObject parent = QueryServiceHelper.queryOne(treeEntity, "id", new QFilter[]{
            new QFilter("model", "=", Long.parseLong(modelId)), new QFilter("number", "=", number)});
        return parent == null ? "0" : parent.getString("id");
    }
}
