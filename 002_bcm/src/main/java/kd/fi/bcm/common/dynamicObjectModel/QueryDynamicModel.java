package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Model over a query result row: the fields asked for, references as their ids.
 */
public class QueryDynamicModel extends LoadDynamicModel {

    /**
     * The row goes to the base model as the query returned it.
     */
    public QueryDynamicModel(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }
}
