/*
 * Keeps adjustment locks as serialized records in a distributed cache, with one cache entry per
 * entityKey and one field per groupId_dataObjId. Both batch methods first mark every dataObjId
 * false and group the lockers by groupId. For each group, they read and then write or remove
 * fields inside a callback passed to PlatUtil.tryDLock keyed by that groupId. A field that is
 * present means the lock is held: require adds missing fields and release deletes existing ones.
 * The query methods read the same cache, taking lockerType as the entry key.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AdjustRedisOperLocker implements IOperLocker {

    /**
     * Value passed to PlatUtil.tryDLock for every group: 180 × 1000 = 180000.
     */
    private static final int LOCK_TIME = 180 * 1000;
	
	/**
	 * Keep time of the lock records in seconds, as the cache takes it: 180 × 60 = 3 hours.
	 */
	private static final int CACHE_KEEP_TIME_S = 180 * 60;

    /**
     * Values are Base64 strings of serialized BcmMutexLockDataInfo, so changes to that class
     * affect reading entries already stored.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bcm_adjDimLockCache", new DistributeCacheHAPolicy(true, true));

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustRedisOperLocker.class);
 
	@Override
	public Map<String, Boolean> batchRequire(List<Map<String, Object>> lockers) {
		// The peek below pre-fills every id with false, and it only runs because collect ends the
		// stream, so ids whose callback never runs stay false; the same dataObjId in two groups
		// shares one result, and the last group processed decides it.
		Map<String, Boolean> resultMap = new HashMap<>(lockers.size());
		// 按groupId分组加锁
		Map<String, List<Map<String, Object>>> lockerMap = lockers.stream().peek(locker -> {
			// 默认均为加锁失败
			resultMap.put(locker.getOrDefault("dataObjId", "").toString(), false);
		}).collect(Collectors.groupingBy(p -> p.getOrDefault("groupId", "defaultgroupId").toString()));

		lockerMap.forEach((groupId,lockerList) -> {
			// The first locker of a group supplies operationKey, entityKey and isStrict for the
			// whole group; isStrict, when present, must be a Boolean or the cast throws.
			String desc = lockerList.get(0).getOrDefault("operationKey", "").toString();
			String entityKey = lockerList.get(0).getOrDefault("entityKey", "").toString();
			boolean isStrict = (boolean)lockerList.get(0).getOrDefault("isStrict", false);
			PlatUtil.tryDLock(groupId, desc, !isStrict, LOCK_TIME, dc -> {
				Map<String, String> cacheLockInfos = new HashMap<>(lockerList.size());
				// Existing records for the entity are read inside the callback, once per group.
				Map<String, String> oldCacheLockInfoMap = getOldCacheLockInfos(entityKey);
				lockerList.forEach(locker -> {
					String dataObjId = locker.getOrDefault("dataObjId", "").toString();
					// For example, groupId "g1" and dataObjId "42" give field "g1_42", so the same
					// id in another group is a separate lock.
					String lockerKey = groupId + "_" + dataObjId;
					try {
						// An existing field means the lock is already held, so this locker reports
						// false and the record is not overwritten.
						if (oldCacheLockInfoMap.containsKey(lockerKey)) {
							resultMap.put(dataObjId, false);
						} else {
							resultMap.put(dataObjId, true);
							cacheLockInfos.put(lockerKey, SerializationUtils.serializeToBase64(buildLockInfo(locker)));
						}
					} catch (Throwable t) {
						LOG.error(t);
						resultMap.put(dataObjId, false);
						cacheLockInfos.remove(lockerKey);
					}
				});
				// One write per group with the three-hour keep time, skipped when nothing new was
				// taken.
				if(!cacheLockInfos.isEmpty()) {
					redisCache.put(entityKey, cacheLockInfos,CACHE_KEEP_TIME_S);
				}
			});
		});
		return resultMap;
	}

	@Override
	public Map<String, Boolean> batchRelease(List<Map<String, Object>> lockers) {
		Map<String, Boolean> resultMap = new HashMap<>(lockers.size());
		Map<String, List<Map<String, Object>>> lockerMap = lockers.stream().peek(locker -> {
			resultMap.put(locker.getOrDefault("dataObjId", "").toString(), false);
		}).collect(Collectors.groupingBy(p -> p.getOrDefault("groupId", "defaultgroupId").toString()));
		lockerMap.forEach((groupId,lockerList) -> {
			String desc = lockerList.get(0).getOrDefault("operationKey", "").toString();
			String entityKey = lockerList.get(0).getOrDefault("entityKey", "").toString();
			boolean isStrict = (boolean)lockerList.get(0).getOrDefault("isStrict", false);
			PlatUtil.tryDLock(groupId, desc, !isStrict, LOCK_TIME,
					dc -> {
						Map<String, String> oldCacheLockInfoMap = getOldCacheLockInfos(entityKey);
						// 按唯一key进行批量删除
						String[] removeCacheLocks = lockerList.stream().map(locker -> {
							String dataObjId = locker.getOrDefault("dataObjId", "").toString();
							String lockerKey = groupId + "_" + dataObjId;
							// Every locker in the group reports true, even when it had no record;
							// only fields that exist are sent for removal.
							resultMap.put(dataObjId, true);
							return lockerKey;
						}).filter(oldCacheLockInfoMap::containsKey).toArray(String[]::new);
						// Skips the cache call when none of the fields exist.
						if (removeCacheLocks.length > 0) {
							redisCache.remove(entityKey, removeCacheLocks);
						}
					});
		});
		return resultMap;
	}

	@Override
	public Map<String, BcmMutexLockDataInfo> getAllLockInfos(String lockerType) {
		// Every field under the lockerType entry is deserialized and cast, so a value of another
		// type throws ClassCastException.
		return getOldCacheLockInfos(lockerType).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, p -> (BcmMutexLockDataInfo) SerializationUtils.deSerializeFromBase64(p.getValue())));
	}

	@Override
	public Set<String> getAllKeys(String lockerType) {
		return getOldCacheLockInfos(lockerType).keySet();
	}

	@Override
	public List<String> getKeysWithPrefix(String lockerType, String prefix) {
		// Passes lockerType and prefix straight to the cache.
		return redisCache.getKeysWithPrefix(lockerType, prefix);
	}
	
	private Map<String, String> getOldCacheLockInfos(String lockerType) {
		// A missing entry yields a fresh empty map, so callers use containsKey and keySet without
		// null checks.
		return (Map) Optional.ofNullable(redisCache.getAll(lockerType)).orElseGet(Maps::newHashMap);
	}
	
	private BcmMutexLockDataInfo buildLockInfo(Map<String, Object> mutexRequire) {
		// dataObjId is cast, so it must be a String, while the other fields fall back to empty
		// strings.
		String dataObjId = (String) mutexRequire.get("dataObjId");
		String operationKey = mutexRequire.getOrDefault("operationKey","").toString();
		String entityKey = mutexRequire.getOrDefault("entityKey","").toString();
		String groupId = mutexRequire.getOrDefault("groupId","").toString();
		// User, client and session come from the current request context, and lockedTime is epoch
		// milliseconds as text.
		RequestContext rc = RequestContext.get();
		BcmMutexLockDataInfo lockInfo = new BcmMutexLockDataInfo(dataObjId, entityKey, groupId, operationKey);
		lockInfo.setUserId(rc.getUserId());
		lockInfo.setLockedTime(String.valueOf(System.currentTimeMillis()));
		lockInfo.setClient(rc.getClient());
		lockInfo.setGlobalSession(rc.getGlobalSessionId());
		return lockInfo;
	}
}
