// Stand-in for the host platform's event before an operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends BaseOperationArgs {

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
