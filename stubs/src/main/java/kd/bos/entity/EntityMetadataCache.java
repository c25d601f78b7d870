// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The entity's metadata, as learnt from the rows stored for it (see EntityType). */
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
