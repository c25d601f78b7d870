package kd.fi.bcm.formplugin.model.transfer.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * An entity of a transfer, or one of its entries (the entity's rows of that entry).
 */
public class EntityName implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final String entryName;

    public EntityName(String entityName) {
        this(entityName, null);
    }

    public EntityName(String entityName, String entryName) {
        this.entityName = entityName;
        this.entryName = entryName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The entry's name; null for the entity's own rows. */
    public String getEntryName() {
        return entryName;
    }

    /** True for the rows of an entry of the bill (entity). */
    public boolean isBillEntry() {
        return entryName != null;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also turns away null.
        if (!(o instanceof EntityName)) {
            return false;
        }
        EntityName other = (EntityName) o;
        // entityName must not be null here. entryName may be null for the entity's own rows, hence
        // Objects.equals.
        return entityName.equals(other.entityName) && Objects.equals(entryName, other.entryName);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, so an EntityName can serve as a map key.
        return Objects.hash(entityName, entryName);
    }

    @Override
    public String toString() {
        // For example, entity "a" with entry "b" prints as "a.b".
        return entryName == null ? entityName : entityName + "." + entryName;
    }
}
