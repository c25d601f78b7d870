// Stand-in for the host platform's event after an operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends BaseOperationArgs {

    public AfterOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
