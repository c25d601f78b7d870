// Stand-in for the host platform's entry (row collection) property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class EntryProp implements IDataEntityProperty {

    private final String name;
    /** The type of the entry's rows. */
    public EntityType _collectionItemPropertyType;

    public EntryProp(String name, EntityType itemType) {
        this.name = name;
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The type of the entry's rows. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    @Override
    public String getAlias() {
        return _collectionItemPropertyType.getAlias();
    }
}
