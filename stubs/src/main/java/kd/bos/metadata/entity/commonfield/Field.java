// Stand-in for the host platform's design metadata of a field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field {

    private String id;
    private String key;
    private EntityMetadata entityMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** A new runtime control of the field's kind. */
    public abstract FieldEdit createEditor();
}
