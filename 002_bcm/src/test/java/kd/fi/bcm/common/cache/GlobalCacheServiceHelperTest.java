/*
 * Checks the cache helpers against a fresh model M1 with an entity member tree. The tests cover
 * loading of member nodes and their deferred invalidation, case-insensitive node keys, replacing
 * and clearing the common cache, lookup by cache type, reloading after the app cache time moves
 * on, and member cache records saved per model and dimension.
 */
package kd.fi.bcm.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

class GlobalCacheServiceHelperTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        // Each test starts from an emptied store and caches, so entries loaded by one test cannot
        // reach another.
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_entitymembertree", "id", 10L, "number", "Group", "longnumber", "Group", "model", model, "storagetype", "1");
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "longnumber", "Group!A", "model", model, "storagetype", "1");
        // The inner call stores member 13 first, and member 12 then gets storage type "2" with 13
        // as its parent. The first test expects "2" to read as SHARE and the parent to be the node
        // for 13.
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "longnumber", "Group!B", "model", model, "storagetype", "2",
                "parent", StandIn.row("bcm_entitymembertree", "id", 13L, "number", "C", "longnumber", "Group!C", "model", model));
    }

    @Test
    void reloadLocalCacheLoadsTheMemberTreeOnceAndDeferredInvalidationReloadsIt() throws Exception {
        GlobalCacheServiceHelper.reloadLocalCache("M1", "Entity");
        Map<Long, IDNumberTreeNode> nodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", "M1");
        // The tree holds all four members, including 13, which has no storagetype.
        assertEquals(new HashSet<>(Arrays.asList(10L, 11L, 12L, 13L)), nodes.keySet());
        assertSame(nodes.get(13L), nodes.get(12L).getParent());
        assertEquals(StorageTypeEnum.SHARE, nodes.get(12L).getStorageType());

        // Member 14 is stored after the load, so the cached map must not contain it yet.
        StandIn.row("bcm_entitymembertree", "id", 14L, "number", "D", "model", model);
        // Asking by model id 1 instead of number M1 is expected to return the same map instance.
        assertSame(nodes, MemberReader.getAllNodeFromCache("bcm_entitymembertree", 1L));

        // The invalidation waits for the thread's cleaner to close.
        GlobalCacheServiceHelper.invalidateAboutDim("M1", "bcm_entitymembertree");
        // invalidateAboutDim alone leaves the cached map in place.
        assertSame(nodes, MemberReader.getAllNodeFromCache("bcm_entitymembertree", "M1"));
        // Closing a DimMemberCacheClean is expected to carry out the pending invalidation, so the
        // next read loads member 14.
        new DimMemberCacheClean().close();
        assertTrue(MemberReader.getAllNodeFromCache("bcm_entitymembertree", "M1").containsKey(14L));
    }

    @Test
    void nodeKeysIgnoreCaseAndShareOneNodePrefix() {
        assertEquals("v", GlobalCacheServiceHelper.getOrLoadNode("Key", () -> "v"));
        // A key that differs only in case returns the first value, and the loader giving "other"
        // is never used.
        assertEquals("v", GlobalCacheServiceHelper.getOrLoadNode("KEY", () -> "other"));
        assertEquals("v", GlobalCacheServiceHelper.getIfPresent("kEy"));
        // Invalidating under the helper's current cache key is expected to clear the node entry.
        GlobalCacheServiceHelper.invalidateAllCurrentCache(GlobalCacheServiceHelper.getOrCreateCacheKey());
        assertNull(GlobalCacheServiceHelper.getIfPresent("key"));
    }

    @Test
    void replaceCacheAndGetCacheByType() {
        assertEquals("old", GlobalCacheServiceHelper.getOrLoadFromCommonCache("k", () -> "old"));
        // After replaceCache the next getOrLoad returns "new" without calling its loader.
        GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, "k", "new");
        assertEquals("new", GlobalCacheServiceHelper.getOrLoadFromCommonCache("k", () -> "loaded"));
        // Invalidating the whole common cache makes the loader run again.
        GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.CommonCache);
        assertEquals("loaded", GlobalCacheServiceHelper.getOrLoadFromCommonCache("k", () -> "loaded"));

        assertEquals(CacheTypeEnum.TemplateAlternateFloatCache, GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateAlternateFloatCache).getCacheType());
        assertEquals(CacheTypeEnum.BizStatusCache, GlobalCacheServiceHelper.getBizStatusCache().getCacheType());
        assertThrows(RuntimeException.class, () -> GlobalCacheServiceHelper.getCache(CacheTypeEnum.All));
    }

    @Test
    void staleEntriesReloadAfterAnotherHolderBumpsTheAppTime() throws InterruptedException {
        ICache cache = GlobalCacheServiceHelper.getDimMemberCache();
        cache.getOrLoad("M1|x", () -> "first");
        // The sleep puts the app cache time set below later than the moment "first" was cached,
        // even on a millisecond clock.
        Thread.sleep(2);
        SyncCacheUtil.updateAppCacheTime("M1|x");
        // A new request: the thread's own copies are gone.
        ThreadCache.clear();
        // getIfPresent still returns the old value, while getOrLoad below is expected to treat it
        // as stale and load "second".
        assertEquals("first", cache.getIfPresent("M1|x"));
        assertEquals("second", cache.getOrLoad("M1|x", () -> "second"));
    }

    @Test
    void memberCacheRecordsAreSavedAndQueriedByModelAndDimension() {
        SyncCacheUtil.saveMemberCache(1L, 7L, new HashSet<>(Arrays.asList(10L, 11L)));
        SyncCacheUtil.saveMemberCache(1L, 8L, new HashSet<>(Arrays.asList(12L)));
        // Saving an empty set for dimension 8 is expected to leave its earlier record, since the
        // query still finds one.
        SyncCacheUtil.saveMemberCache(1L, 8L, new HashSet<>());
        // Records are counted per model and dimension: dimension 7 has two members, and dimension
        // 8 keeps one.
        assertEquals(2, SyncCacheUtil.queryMemberCache(1L, 7L, "M1|bcm_entitymembertree").size());
        assertEquals(1, SyncCacheUtil.queryMemberCache(1L, 8L, "M1|bcm_entitymembertree").size());
    }
}
