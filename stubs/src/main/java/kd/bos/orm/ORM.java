// Stand-in for the host platform's ORM entry point (creating new data rows).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new, empty row of the entity (not stored until saved). */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }
}
