// Stand-in for the host platform's data model of a form (its data row and entity).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    /** The type of the form's data row; its name is the form's entity. */
    DynamicObjectType getDataEntityType();

    /** The form's data row. */
    DynamicObject getDataEntity();
}
