// Stand-in for the host platform's base of the operation events: the rows being saved.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class BaseOperationArgs {

    private final DynamicObject[] dataEntities;

    protected BaseOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The rows being saved (those the validators passed). */
    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
