// Stand-in for the host platform's event raised when a field of a form's data model changes.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PropertyChangedArgs {

    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String key, Object oldValue, Object newValue, int rowIndex) {
        DynamicSimpleProperty field = new DynamicSimpleProperty();
        field.setName(key);
        this.property = field;
        this.changeSet = new ChangeData[] {new ChangeData(rowIndex, oldValue, newValue)};
    }

    /** The field that changed. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
