/*
 * Picks which IOperLocker handles adjustment locks; both implementations are single shared
 * instances created when the class loads.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

public class AdjustLockOperFactory {
	
	private static final AdjustRedisOperLocker adjustRedisOperLocker=new AdjustRedisOperLocker();
	
    private static final AdjustDataMutexOperLocker adjustDataMutexOperLocker=new AdjustDataMutexOperLocker();
    
    
	/**
	 * Only LOCK_ADJUSTREDIS selects the Redis-cache locker, and any other LOCKTYPE falls to the
	 * data-mutex locker; a null locktype throws NullPointerException at the switch.
	 */
	public static IOperLocker getLockerInstance(AdjustLockOperTypeEnum.LOCKTYPE locktype) {
		switch (locktype) {
			case LOCK_ADJUSTREDIS:
				return adjustRedisOperLocker;
			default:
				//默认使用数据互斥锁
				return adjustDataMutexOperLocker;
		}
	}
	
}
