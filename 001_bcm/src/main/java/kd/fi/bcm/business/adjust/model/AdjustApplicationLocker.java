/*
 * Collects lock keys for adjustment operations, then acquires or releases them in one batch
 * through a locker chosen by lock type. Callers register keys with addPreparedLockKey, then call
 * batchRequest, and later batchRelease. Both batch calls read one map of registered keys, and each
 * entry remembers whether its lock was granted. batchRelease sends only the keys marked locked and
 * then empties the map, so the instance can collect a new set.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustLockOperFactory;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;

public class AdjustApplicationLocker {
    private final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustApplicationLocker.class);

    private static final String DEFAULTGROUPID = "";

    private final AdjustLockOperTypeEnum lockerTypeEnum;

    private final Map<String, LockerInfo> lockKeyHasMap = new HashMap<>();


    /**
     * Starts from LOCK_DATAMUTEX and takes the enum's own lock type when it has one. The global
     * flag isForceAdjustDataMutexLock can force LOCK_DATAMUTEX back. With a null enum the flag is
     * not read and the default stands.
     */
    public static AdjustLockOperTypeEnum.LOCKTYPE getLockType(AdjustLockOperTypeEnum LockerTypeEnum) {
        AdjustLockOperTypeEnum.LOCKTYPE lockType = AdjustLockOperTypeEnum.LOCKTYPE.LOCK_DATAMUTEX;
        if (LockerTypeEnum != null) {
            if (LockerTypeEnum.getLocktype() != null) {
                lockType = LockerTypeEnum.getLocktype();
            }
            if (ConfigServiceHelper.getGlobalBoolParam("isForceAdjustDataMutexLock")) {
                lockType = AdjustLockOperTypeEnum.LOCKTYPE.LOCK_DATAMUTEX;
            }
        }
        return lockType;
    }


    public AdjustApplicationLocker(AdjustLockOperTypeEnum lockerTypeEnum) {
        this.lockerTypeEnum = lockerTypeEnum;
    }


    /**
     * 使用默认组登记锁
     */
    public void addPreparedLockKey(String lockKey, String opName) {
        addPreparedLockKey(DEFAULTGROUPID, lockKey, opName);
    }


    /**
     * 按照组来登记锁，同一lockKey只登记一次
     */
    public void addPreparedLockKey(String groupId, String lockKey, String opName) {
        // Keyed by lockKey alone: if key K is added first in group A and later in group B, the
        // entry from group A stays and the second call changes nothing.
        this.lockKeyHasMap.computeIfAbsent(lockKey,
                k -> new LockerInfo(groupId, lockKey, lockerTypeEnum, opName));
    }

    public Map<String, Boolean> batchRequest() {
        LOG.startWatch();
        Map<String, Boolean> resultMap = new HashMap<>(100);
        try {
            List<Map<String, Object>> mutexRequireList = this.lockKeyHasMap.values()
                    .stream()
                    .map(this::createDataMutexLockInfo)
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(mutexRequireList)) {
                resultMap.putAll(AdjustLockOperFactory.getLockerInstance(getLockType(lockerTypeEnum)).batchRequire(mutexRequireList));
            }
        } finally {
            // Runs even when batchRequire throws. Every key missing from the result is marked
            // unlocked, so batchRelease skips it.
            this.lockKeyHasMap.forEach((lockKey, locker) -> {
                locker.setLocked(resultMap.getOrDefault(lockKey, Boolean.FALSE));
            });
        }
        LOG.errorEnd("request mutex adjustLockKey");
        return resultMap;
    }

    public Map<String, Boolean> batchRelease() {
        LOG.startWatch();
        List<Map<String, Object>> mutexRequireList = this.lockKeyHasMap.values()
                .stream().filter(LockerInfo::isLocked)
                .map(this::createDataMutexLockInfo)
                .collect(Collectors.toList());
        Map<String, Boolean> resultMap = new HashMap<>(mutexRequireList.size());
        if (!CollectionUtils.isEmpty(mutexRequireList)) {
            resultMap.putAll(AdjustLockOperFactory.getLockerInstance(getLockType(lockerTypeEnum)).batchRelease(mutexRequireList));
        }
        LOG.errorEnd("release mutex adjustLockKey");
        // Cleared after the release so that a later call does not request or release this batch's
        // keys again.
        this.lockKeyHasMap.clear();
        return resultMap;
    }


    /**
     * Per-key fields come from the LockerInfo, while entityKey and isStrict come from the one enum
     * shared by every key of this locker.
     */
    private Map<String, Object> createDataMutexLockInfo(LockerInfo lockerInfo) {
        return MapInitHelper.ofMap(
                "dataObjId", lockerInfo.originLockStr(),
                "groupId", lockerInfo.groupId(),
                "entityKey", lockerTypeEnum.entityKey(),
                "isStrict", lockerTypeEnum.isStrict(),
                "operationKey", lockerInfo.getOpName()
        );
    }
}
