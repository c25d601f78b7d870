package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Model over a row read from the data cache.
 */
public class LoadFromCacheDynamicModel extends LoadDynamicModel {

    /**
     * The algo key and cached row go to the base model unchanged.
     */
    public LoadFromCacheDynamicModel(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }
}
