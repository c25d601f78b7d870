// Stand-in for the host platform's ORM entry point (creating new data rows).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemoryStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * A new, empty row of the entity (not stored until saved); its type knows the properties of the
     * rows stored for the entity, as the host's type knows the entity's fields.
     */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject((DynamicObjectType) getDataEntityType(entityName));
    }

    /** The type of the entity: it knows the properties of the rows stored for the entity. */
    public kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (DynamicObject row : MemoryStore.rows(entityName)) {
            row.getValues().keySet().forEach(type::registerProperty);
        }
        return type;
    }
}
