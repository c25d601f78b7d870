/*
 * Describes the three operations that take an adjustment lock, giving each a numeric type, the
 * entity key it locks against, a strictness flag and one of two lock kinds. getLockByIndex maps a
 * stored type number back to its operation.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 *
 * 调整锁 操作类型
 */
public enum  AdjustLockOperTypeEnum {

    CommonLocker(0,"bcm_rptadjust",true, LOCKTYPE.LOCK_DATAMUTEX),  //普通调整加锁

    /**
     * Only recompute uses LOCK_ADJUSTREDIS; the other two operations use LOCK_DATAMUTEX.
     */
    RecomputeLocker(1,"bcm_rptadjustdata",true, LOCKTYPE.LOCK_ADJUSTREDIS), // 调整重算加锁

    OrgEntryDataLocker(2,"bcm_entitymembertree",true, LOCKTYPE.LOCK_DATAMUTEX); // 组织单体重新填充源数据加锁

    private final int opType;

    private final String entityKey;

    private final boolean isStrict;

    private final LOCKTYPE locktype;

    AdjustLockOperTypeEnum(int opType, String entityKey, boolean isStrict, LOCKTYPE locktype) {
        this.opType = opType;
        this.entityKey = entityKey;
        this.isStrict = isStrict;
        this.locktype = locktype;
    }

    public int opType() {
        return opType;
    }

    public String entityKey() {
        return entityKey;
    }

    public boolean isStrict() {
        return isStrict;
    }

    public LOCKTYPE getLocktype() {
        return locktype;
    }

    /**
     * Compares against opType values 0 to 2; any other number returns null, so callers must check
     * the result before use.
     */
    public static AdjustLockOperTypeEnum getLockByIndex(int lockTypeIndex) {
        for (AdjustLockOperTypeEnum locktype : AdjustLockOperTypeEnum.values()) {
            if(locktype.opType() == lockTypeIndex){
                return locktype;
            }
        }
        return null;
    }

    public enum  LOCKTYPE{
        LOCK_DATAMUTEX(0), LOCK_ADJUSTREDIS(1), ;
        private int lockType;
        LOCKTYPE(int lockType){
            this.lockType = lockType;
        }
    }


}
