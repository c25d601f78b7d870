// Stand-in for the host platform's data model of a form: one data row of the form's entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public FormDataModel(String entityName) {
        this.dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
