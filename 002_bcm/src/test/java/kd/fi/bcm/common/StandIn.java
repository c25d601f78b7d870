package kd.fi.bcm.common;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.impl.H2Database;
import kd.bos.mq.MQFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;

/**
 * Puts the stand-in host back to empty for each test: store, database, cubes, caches, published
 * messages, and a fresh request context of user 1.
 */
public final class StandIn {

    private StandIn() {
    }

    public static void reset() {
        // Every shared holder is emptied so that rows, messages and cached values from the
        // previous test cannot reach this one.
        MemoryStore.clear();
        H2Database.reset();
        MQFactory.clearPublished();
        OlapConnection.clearAll();
        CacheFactory.getCommonCacheFactory().clearAll();
        ThreadCache.clear();
        // A fresh context is used so that settings one test changes, such as the language, do not
        // carry into the next.
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(1L);
        RequestContext.set(ctx);
    }

    /**
     * Stores a row built from name/value pairs and returns it as stored.
     */
    public static DynamicObject row(String entity, Object... nameValues) {
        DynamicObject row = new DynamicObject(entity);
        // Arguments go in name/value pairs. An odd count fails on the last name, and each name has
        // to be a String.
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        // The caller gets the row as read back from the store under the key that put returned.
        return MemoryStore.get(entity, MemoryStore.put(entity, row));
    }
}
