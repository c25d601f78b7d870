// Stand-in for the host platform's the event after an operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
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
