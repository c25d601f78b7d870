package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Model over a new, empty row of the entity.
 */
public class NewDynamicModel extends LoadDynamicModel {

    public NewDynamicModel(String algoKey, String entityName) {
        // A new row of entityName is created for every model built.
        super(algoKey, BusinessDataServiceHelper.newDynamicObject(entityName));
    }
}
