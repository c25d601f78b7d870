/*
 * Takes and releases batches of adjustment locks through the platform data mutex, using encoded
 * ids as the lock keys. Both batch methods first rewrite each locker map in place: they encode
 * dataObjId and groupId and keep the plain id under srcDataObjId. They then open one DataMutex and
 * pass the list to batchConsume with a group size of 800. Finally they map the mutex results back
 * to the plain ids. Keys can be listed from the mutex's lock info, but detailed lock info is not
 * available from this class.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class AdjustDataMutexOperLocker implements IOperLocker{
   
	// 每次锁定800个
	private static final int MAX_LOCKNUM = 800;
	
	/**
	 * Both batch methods encode through this one shared instance before calling the mutex.
	 */
	protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");


	@Override
	public Map<String, Boolean> batchRequire(List<Map<String, Object>> lockers) {
		Map<String, Boolean> resultMap = new HashMap<>(lockers.size());
		try {
			// 先对锁的key加密
			encryptLockers(lockers);
			// The mutex is closed by try-with-resources, and an IOException from it becomes a
			// KDBizException carrying the cause's text.
			try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
				// Each group's results are merged into resultMap, and unEncryptLockers later looks
				// them up by the encoded dataObjId that was sent to the mutex.
				BatchProcessHelper.batchConsume(lockers, MAX_LOCKNUM, lockGroupList -> resultMap.putAll(dataMutex.batchrequire(lockGroupList)));
			}
		} catch (IOException e) {
			// 异常不能吞，让上层感知
			throw new KDBizException("accure IOException when closing data mutex!".concat(AdjustmentServiceHelper.toString_Adj(e)));
		}		
		// Callers receive results keyed by the plain id, while the locker maps they passed in now
		// hold encoded ids plus srcDataObjId.
		return unEncryptLockers(lockers,resultMap);
	}

	@Override
	public Map<String, Boolean> batchRelease(List<Map<String, Object>> lockers) {
		Map<String, Boolean> resultMap = new HashMap<>(lockers.size());
		try {
			// 先对锁的key加密
			encryptLockers(lockers);
			try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
				// Release follows the same encode, batch and map-back path as batchRequire, so the
				// encoded keys match those used when locking.
				BatchProcessHelper.batchConsume(lockers, MAX_LOCKNUM, lockGroupList -> resultMap.putAll(dataMutex.batchRelease(lockGroupList)));
			}
		} catch (IOException e) {
			// 异常不能吞，让上层感知
			throw new KDBizException("accure IOException when closing data mutex!".concat(AdjustmentServiceHelper.toString_Adj(e)));
		}		
		return unEncryptLockers(lockers,resultMap);
	}
	
	@Override
	public Map<String, BcmMutexLockDataInfo> getAllLockInfos(String lockerType) {
		// Always throws, whatever lockerType is, so per-lock details can only come from the Redis
		// locker.
		throw new KDBizException(ResManager.loadKDString("需要平台的网络互斥界面才能正常获取锁的信息。",
				"AdjustDataMutexOperLocker_1", "fi-bcm-business", new Object[0]));
	}

	@Override
	public Set<String> getAllKeys(String lockerType) {
		// lockerType is not used here; every key the data mutex reports is returned.
		try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
			return dataMutex.getLockInfo().keySet();
		} catch (IOException t) {
			// 异常不能吞，让上层感知
			throw new KDBizException("accure IOException when closing data mutex!".concat(AdjustmentServiceHelper.toString_Adj(t)));
		}
	}

	@Override
	public List<String> getKeysWithPrefix(String lockerType, String prefix) {
	    Set<String> allKeys = getAllKeys(lockerType);
	    // An empty prefix returns an empty list, not all keys; otherwise keys are kept by
	    // startsWith, e.g. prefix "g1" keeps "g1_42" and drops "x_g1".
	    return StringUtils.isEmpty(prefix) || CollectionUtil.isEmpty(allKeys ) ? Collections.emptyList()
	            : allKeys.stream().filter(key -> key.startsWith(prefix)).collect(Collectors.toList());
	}
	
	/**
	 * Mutates each caller map in place; srcDataObjId has to be saved here because dataObjId is
	 * overwritten with its encoded form just before.
	 */
	private void encryptLockers(List<Map<String, Object>> lockers) {
		lockers.forEach(locker -> {
	         String dataObjId = locker.getOrDefault("dataObjId", "").toString();
	         String groupId =  locker.getOrDefault("groupId", "").toString();
	         locker.put("dataObjId", encrypt.ecode(dataObjId));
	         locker.put("groupId", encrypt.ecode(groupId));
	         // 保留原始dataobjid，留给后面回显
	         locker.put("srcDataObjId", dataObjId);
		});
	}
	
	/**
	 * Rebuilds results keyed by srcDataObjId; a locker whose encoded id is absent from resultMap
	 * reports false, and lockers sharing one plain id collapse into one entry with the last one
	 * winning.
	 */
	private Map<String, Boolean> unEncryptLockers(List<Map<String, Object>> lockers,Map<String, Boolean> resultMap) {
		Map<String, Boolean> newResultMap = new HashMap<>(resultMap.size());
		lockers.forEach(locker -> {
	        String dataObjId = locker.getOrDefault("dataObjId", "").toString();
	        String srcDataObjId = locker.getOrDefault("srcDataObjId", "").toString();
	        newResultMap.put(srcDataObjId, resultMap.getOrDefault(dataObjId, false));
		});
		return newResultMap;
	}

}
