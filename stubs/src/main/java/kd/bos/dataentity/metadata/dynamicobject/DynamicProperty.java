// Stand-in for the host platform's property of a dynamic entity type, reading and writing its value on a row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {

    /** The property's value on the row. */
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(getName());
    }

    /** Sets the property's value on the row. */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(getName(), value);
    }
}
