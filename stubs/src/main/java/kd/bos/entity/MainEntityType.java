// Stand-in for the host platform's metadata of a main (stored) entity.
package kd.bos.entity;

import kd.bos.orm.impl.MemoryStore;

public class MainEntityType extends EntityType {

    /** The metadata learnt from the rows stored for the entity now. */
    public MainEntityType(String name) {
        super(name, "t_" + name, MemoryStore.rows(name));
    }
}
