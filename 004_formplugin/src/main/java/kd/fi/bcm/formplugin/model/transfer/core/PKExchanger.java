package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.exception.KDBizException;

/**
 * The ids a transfer gave: per entity, each old (exported) id and its new id in the target.
 */
public class PKExchanger {

    /**
     * Keyed by entity name only, so an entry's EntityName shares the map of its entity.
     */
    private final Map<String, Map<String, String>> newByOld = new HashMap<>(16);
    private final Map<String, Map<String, String>> oldByNew = new HashMap<>(16);

    /** Records the entity's new ids (old id -> new id), as its component's exchangePk gave them. */
    public void put(EntityName entityName, Map<String, String> oldToNew) {
        // A later put of the same old id replaces its new id.
        oldToNew.forEach((oldPk, newPk) -> {
            newByOld.computeIfAbsent(entityName.getEntityName(), k -> new HashMap<>(16)).put(oldPk, newPk);
            // If two old ids get the same new id, only the last one stays in the reverse map.
            oldByNew.computeIfAbsent(entityName.getEntityName(), k -> new HashMap<>(16)).put(newPk, oldPk);
        });
    }

    /**
     * The new id of the entity's row with the old id (a number as a Long); null when the transfer
     * gave it none, unless required, which then fails naming where the reference sits.
     */
    public Object getNewPK(RecordLocator locator, Optional<EntityName> entityName, String oldPk, boolean required) {
        String newPk = find(newByOld, entityName, oldPk);
        if (newPk == null) {
            if (required) {
                throw new KDBizException(String.format("No new id for %s %s referenced by %s.",
                        entityName.map(EntityName::getEntityName).orElse(""), oldPk, locator));
            }
            return null;
        }
        // A digit string is returned as a Long so it can be set on long id properties. For
        // example, "123" gives 123L and "a1" stays a String. Digits beyond the long range throw
        // NumberFormatException.
        return newPk.matches("-?\\d+") ? (Object) Long.valueOf(newPk) : newPk;
    }

    /** The old id of the entity's row with the new id; null when unknown, unless required. */
    public String getOldPK(Optional<EntityName> entityName, String newPk, boolean required) {
        String oldPk = find(oldByNew, entityName, newPk);
        if (oldPk == null && required) {
            throw new KDBizException(String.format("No old id for %s %s.", entityName.map(EntityName::getEntityName).orElse(""), newPk));
        }
        return oldPk;
    }

    /** The id in the entity's map; without an entity, in any entity's. */
    private static String find(Map<String, Map<String, String>> byEntity, Optional<EntityName> entityName, String pk) {
        if (entityName.isPresent()) {
            // An entity with no ids recorded gives null, not an exception.
            return byEntity.getOrDefault(entityName.get().getEntityName(), new HashMap<>(0)).get(pk);
        }
        // Without an entity, the first map holding the id wins. HashMap order is unspecified, so
        // an id present under two entities may resolve to either.
        for (Map<String, String> ids : byEntity.values()) {
            if (ids.containsKey(pk)) {
                return ids.get(pk);
            }
        }
        return null;
    }
}
