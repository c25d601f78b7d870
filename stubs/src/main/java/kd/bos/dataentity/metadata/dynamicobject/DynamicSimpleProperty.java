// Stand-in for the host platform's simple (non-reference) property metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicSimpleProperty extends DynamicProperty implements kd.bos.dataentity.metadata.ISimpleProperty {

    private String name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return "f" + name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
