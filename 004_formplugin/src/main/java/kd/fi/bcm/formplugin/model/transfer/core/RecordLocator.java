package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * Where a reference sits: the property of the row (by its old id) of an entity.
 */
public class RecordLocator {

    private final EntityName entityName;
    private final String propName;
    private final String pk;

    public RecordLocator(EntityName entityName, String propName, String pk) {
        this.entityName = entityName;
        this.propName = propName;
        this.pk = pk;
    }

    @Override
    public String toString() {
        // For example, entity "a", old id "1" and property "b_id" print as "a[1].b_id". It appears
        // in the missing-id messages.
        return entityName + "[" + pk + "]." + propName;
    }
}
