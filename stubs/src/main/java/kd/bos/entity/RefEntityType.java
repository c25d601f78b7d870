// Stand-in for the host platform's type of a referenced (base data) row: the few properties a reference carries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RefEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final String nameProperty;

    public RefEntityType(String name, String nameProperty) {
        super(name);
        this.nameProperty = nameProperty;
    }

    /** The property holding the referenced row's name. */
    public String getNameProperty() {
        return nameProperty;
    }
}
