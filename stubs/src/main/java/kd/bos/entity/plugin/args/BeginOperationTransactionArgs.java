// Stand-in for the host platform's the event at the start of an operation's transaction, before the save.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    /** The rows being saved (those the validators passed). */
    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
