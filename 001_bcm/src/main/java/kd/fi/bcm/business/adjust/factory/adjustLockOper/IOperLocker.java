/*
 * Contract shared by both adjustment lockers: batch take and release, each returning a success
 * flag per plain dataObjId, and lock listing for a lockerType, which the data-mutex implementation
 * only partly supports.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IOperLocker {

	/**
	 * 锁住
	 */
	Map<String, Boolean> batchRequire(List<Map<String, Object>> lockers);

	/**
	 * 解锁方法
	 */
	Map<String, Boolean> batchRelease(List<Map<String, Object>> lockers);
	
	/**
	 * 获取所有锁
	 */
	Map<String, BcmMutexLockDataInfo> getAllLockInfos(String lockerType);
	
	/**
	 * 获取锁key
	 */
	Set<String> getAllKeys(String lockerType);
	
	/**
	 * 通过前缀获取锁
	 */
	List<String> getKeysWithPrefix(String lockerType, String prefix);
}
