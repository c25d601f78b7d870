/*
 * Describes one lock request: the string to lock, an operation name, and a group ID built from the
 * operation type and period. isLocked starts false and changes only through setLocked; toString
 * returns the lock string.
 */
package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * <p>
 * 封装锁的信息，指定批量类型，生成锁的名称
 * <br/>
 * <br/>
 *
 */
class LockerInfo {
    private String groupId; // 锁分组号
    private String originLockStr; // 实际争取锁对象
    private boolean isLocked = false; // 是否锁定
    private String opName = ""; //锁住名称

    public LockerInfo(String periodVId, String origLockStr, AdjustLockOperTypeEnum lockerTypeEnum, String opName) {
        this.originLockStr = origLockStr;
        this.opName = opName;
        // An opType of A with period ID 7 gives the group ID A_7.
        this.groupId = lockerTypeEnum.opType() + "_" + periodVId;
    }

    public String getOpName() {
        return opName;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public String groupId() {
        return groupId;
    }

    public String originLockStr() {
        return originLockStr;
    }

    @Override
    public String toString() {
        return originLockStr();
    }

}
