package kd.fi.bcm.formplugin.model.transfer.core;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One exported row (of an entity or of one of its entries) as the transfer hands it on.
 */
public class DynamicObjWrap {

    /**
     * This row is changed in place by the input components and then saved as it is.
     */
    private final DynamicObject value;

    public DynamicObjWrap(DynamicObject value) {
        this.value = value;
    }

    public DynamicObject getValue() {
        return value;
    }
}
