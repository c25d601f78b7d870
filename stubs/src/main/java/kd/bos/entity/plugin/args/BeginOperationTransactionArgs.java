// Stand-in for the host platform's event at the start of an operation's transaction, before the save.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends BaseOperationArgs {

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
