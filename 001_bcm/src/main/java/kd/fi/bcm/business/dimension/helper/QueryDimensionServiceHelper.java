package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the dimension rows of a model.
 */
public class QueryDimensionServiceHelper {

    /**
     * The dimension row (id, number, name, shortnumber, membermodel) of the given number in the
     * model, read from the dimension entity; null when there is none.
     */
    public static DynamicObject getDMDimByNumber(String number, long modelId, String entityName) {
        // The entity name comes from the caller, so this lookup serves any dimension entity that
        // has these fields.
        return QueryServiceHelper.queryOne(entityName, "id,number,name,shortnumber,membermodel", byNumber(modelId, number));
    }

    /** The dimension row (id, number, name, dseq, membermodel) of the number in the model; null when there is none. */
    public static DynamicObject getMsgByNumber(long modelId, String number) {
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,dseq,membermodel", byNumber(modelId, number));
    }

    /** The filter of the row of the number in the model. */
    private static QFilter[] byNumber(long modelId, String number) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("number", "=", number));
        return qf.toArray();
    }
}
