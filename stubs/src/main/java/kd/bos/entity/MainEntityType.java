// Stand-in for the host platform's metadata of a main (stored) entity.
package kd.bos.entity;

import kd.bos.orm.impl.MemoryStore;

public class MainEntityType extends EntityType {

    /** Stored rows (number, name) giving the display names of the entities. */
    public static final String ENTITY_NAMES = "bos_entityobject";

    /** The metadata learnt from the rows stored for the entity now. */
    public MainEntityType(String name) {
        super(name, "t_" + name, MemoryStore.rows(name));
        for (kd.bos.dataentity.entity.DynamicObject entity : MemoryStore.rows(ENTITY_NAMES)) {
            if (name.equals(entity.getString("number"))) {
                setDisplayName(new kd.bos.dataentity.entity.LocaleString(entity.getString("name")));
            }
        }
    }
}
