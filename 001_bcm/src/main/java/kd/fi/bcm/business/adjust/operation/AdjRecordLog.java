/*
 * Tracks the progress of one adjustment operation against a loaded record object. It holds a total
 * count, a success count, error and warning messages, and a status. Every mutator ends in update.
 * Once the status is success, error or completed, update saves the record through
 * SaveServiceHelper. Otherwise it pushes the counts to a shared cache, at most once a second.
 * Callers must call loadRecord first, because update does nothing without a record. The usual
 * sequence is loadRecord, then startLog, then counts and messages, then endLog. The counters are
 * atomic, the message lists are copy-on-write, and writes synchronize on the instance.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AdjRecordLog {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjRecordLog.class);

    /**
     * Time of the last cache push; updateAdjLogCache skips any push within 1000 ms of it.
     */
    private AtomicLong lastPushCacheTime = new AtomicLong(System.currentTimeMillis());
    private DynamicObject recordLogDy;



    //调整过程专项描述
    private String specicalLogSign = "";

    //距上次保存后的更新次数
    private final AtomicInteger index = new AtomicInteger(0);
    /**
     * Total number of items processed; the failed count is derived as this minus successConut.
     */
    private final AtomicInteger count = new AtomicInteger(0);
    private final AtomicInteger successConut = new AtomicInteger(0);
    private int status;
    private final List<String> errorMsgs = new CopyOnWriteArrayList<>();


    private final List<String> warningMsgs = new CopyOnWriteArrayList<>();

    public AtomicInteger getSuccessConut() {
        return successConut;
    }

    /**
     * Takes count and status from the record; the success count, messages and specicalLogSign keep
     * their current values.
     */
    public AdjRecordLog loadRecord(DynamicObject recordLogDy) {
        this.recordLogDy =recordLogDy;
        this.count.set(recordLogDy.getInt("count"));
        this.status =recordLogDy.getInt("status");
        return this;
    }

    /**
     * A null sign keeps the previous value, which starts as the empty string.
     */
    public AdjRecordLog loadRecord(DynamicObject recordLogDy,String specicalLogSign) {
        loadRecord(recordLogDy);
        if (specicalLogSign != null) {
            this.specicalLogSign =specicalLogSign;
        }
        return this;
    }

    public DynamicObject getRecordLogDy() {
        return recordLogDy;
    }

    public void addSuccessCount() {
        this.successConut.incrementAndGet();
        this.update(false);
    }

    /**
     * Forces an update, unlike the increment methods, so a new total reaches the cache or record
     * at once.
     */
    public void setCount(int count) {
        this.count.set(count);
        this.update(true);
    }

    public void addCount() {
        this.count.incrementAndGet();
        this.update(false);
    }

    public int getCount() {
        return this.count.get();
    }

    public void setSuccessConut(int successConut) {
        this.successConut.set(successConut);
        this.update(false);
    }

    /**
     * pkId is ignored; the message is stored exactly as the one-argument overload stores it.
     */
    public void addErrorMsg(long pkId,String errorMsg) {
        this.addErrorMsg(errorMsg);
    }

    public void addWarningMsg(long pkId,String errorMsg) {
        this.addWarningMsg(errorMsg);
    }

    public void addErrorMsg(String errorMsg) {
        // The marker prefix stays in the stored text, so it also appears in the saved failedlog
        // and in toOperationResult messages.
        this.errorMsgs.add("/**ERROR**/" + errorMsg);
        this.update(false);
    }

    public void addWarningMsg(String errorMsg) {
        this.warningMsgs.add(errorMsg);
        this.update(false);
    }

    public void setStatus(int status) {
        this.status = status;
        this.update(true);
    }

    /**
     * Returns this so the call can be chained after loadRecord.
     */
    public AdjRecordLog startLog() {
        this.setStatus(AdjustOperationStatusEnum.STARTSTATUS.getStatus());
        this.update(true);
        return this;
    }

    /**
     * No errors gives success; errors with at least one success give completed; errors with zero
     * successes give error. Each branch goes through setStatus, which forces an update, and each
     * of these statuses makes update save the record. The summary is then logged at error level
     * whatever the outcome.
     */
    public void endLog() {
        if (this.errorMsgs.isEmpty()) {
            this.setStatus(AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus());
        } else if (this.successConut.get() != 0) {
            this.setStatus(AdjustOperationStatusEnum.COMPLETEDSTATUS.getStatus());
        } else {
            this.setStatus(AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
        }
        log.error(String.format("specicalLogSign : %s;errormsg : %s;warning : %s", specicalLogSign, errorMsgs, warningMsgs));
    }

    public void update() {
        this.update(true);
    }


    public void update(boolean autoUpdate) {
        if (recordLogDy == null) {
            return;
        }
        //按成功数的10%间隔更新，间隔最多50次
        if (autoUpdate || (this.index.incrementAndGet() >= Math.min(50, this.successConut.get() * 0.1))) {
            // Only the three final statuses write to the database and release the cache entry;
            // every other status is pushed to the cache only.
            if (AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() == this.status
                    || AdjustOperationStatusEnum.ERRORSTATUS.getStatus() == this.status
                    ||AdjustOperationStatusEnum.COMPLETEDSTATUS.getStatus() == this.status) {
                this.saveAdjLog();
            } else {
                this.updateAdjLogCache();
            }
            // The counter resets even when updateAdjLogCache skipped its push because of the
            // one-second gate, so that push waits for the next firing.
            this.index.set(0);
        }
    }

    private void saveAdjLog() {
        synchronized (this) {
            // Counters are copied once so that count, successcount and errorcount agree; for
            // example, 120 and 100 give an errorcount of 20.
            int countCopy = this.count.get();
            int successCountCopy = this.successConut.get();
            this.recordLogDy.set("count", countCopy);
            this.recordLogDy.set("successcount", successCountCopy);
            this.recordLogDy.set("errorcount", countCopy - successCountCopy);
            this.recordLogDy.set("status", status);
            this.recordLogDy.set("endtime", TimeServiceHelper.now());
            // Warnings come before errors, joined by ";", and specicalLogSign is prepended with no
            // separator.
            List<String> msgList = new ArrayList<>(this.warningMsgs);
            msgList.addAll(this.errorMsgs);
            recordLogDy.set("failedlog", specicalLogSign.concat(String.join(";", msgList)));
            SaveServiceHelper.update(recordLogDy);
            // The cache entry is released after the record is written, since the saved record now
            // holds the final figures.
            AdjustOperationThreadHelper.releaseAdjLogCache(this.recordLogDy.getLong("id"));
        }
    }

    private void updateAdjLogCache() {
        // The time check runs before the lock is taken; a skipped push is not retried, so the
        // cache lags until a later update passes the check.
        if (System.currentTimeMillis() - this.lastPushCacheTime.get() >= 1000) {
            synchronized (this) {
                this.lastPushCacheTime.set(System.currentTimeMillis());
                AdjustOperationThreadHelper.updateAdjLogCache(this.recordLogDy.getLong("id"), this.count.get(), this.successConut.get(), this.errorMsgs.size());
            }
        }
    }


    public int getFailedCount() {
        return this.count.get() - this.successConut.get();
    }


    /**
     * Builds a platform OperationResult from the in-memory state. The same id, 1L, is added once
     * per success, so only the size of the success id list matches the success count. Errors are
     * added at Error level and warnings at Warning level.
     */
    public OperationResult toOperationResult() {
        OperationResult op = new OperationResult();
        op.setBillCount(this.count.get());
        for (int i = 0; i < this.successConut.get(); i++) {
            op.getSuccessPkIds().add(1L);
        }
        this.errorMsgs.forEach(errorMsg -> {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(errorMsg);
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            op.addErrorInfo(operateErrorInfo);
        });
        this.warningMsgs.forEach(errorMsg -> {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(errorMsg);
            operateErrorInfo.setErrorLevel(ErrorLevel.Warning.name());
            op.addErrorInfo(operateErrorInfo);
        });
        return op;
    }
}
