/*
 * Lists the recompute-type mutex locks held by the adjustment module in an entry grid and lets the
 * user release selected ones. Both the initial load and the query button go through doQuery, which
 * fetches every lock record for the recompute locker's entity key and rebuilds the grid from
 * scratch. The release button reads each selected row's groupid and dataobjid back to find the
 * matching lock records, releases them in one batch, then reloads the grid.
 */
package kd.fi.bcm.formplugin.adjust.operationLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustLockOperFactory;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.BcmMutexLockDataInfo;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.IOperLocker;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.dataquery.MainQueryPlugin;

public class AdjustMutexLockQueryPlugin extends MainQueryPlugin {

    /**
     * 事件注册
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the toolbar buttons never reach itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the grid as soon as the form opens, so the user does not have to click query
        // first.
        doQuery();
    }

    @Override
    protected void setMsg(String msg) {
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_query":
                doQuery();
                break;
            case "btn_deletelock":
                EntryGrid entryGrid = this.getControl("entryentity");
                AdjustLockOperTypeEnum lockType = AdjustLockOperTypeEnum.RecomputeLocker;
                // The locker is resolved the same way as in doQuery, and the lock map is fetched
                // again at click time instead of reusing the last query, so locks already released
                // elsewhere are simply not found.
                IOperLocker locker = AdjustLockOperFactory.getLockerInstance(AdjustApplicationLocker.getLockType(lockType));
                Map<String, BcmMutexLockDataInfo> allLockerInfos = locker.getAllLockInfos(lockType.entityKey());
                List<Map<String, Object>> lockers = new ArrayList<>(entryGrid.getSelectRows().length);
                for(int row: entryGrid.getSelectRows()){
                    // The lookup key joins the row's groupid and dataobjid with an underscore; for
                    // example, group 10 and object 20 give "10_20".
                    String lockKey = this.getModel().getValue("groupid", row) + "_" + this.getModel().getValue("dataobjid", row);
                    BcmMutexLockDataInfo lockDataInfo = allLockerInfos.get(lockKey);
                    // Selected rows with no matching lock in the fresh map are skipped, so an
                    // empty or stale selection leads to an empty batch.
                    if (lockDataInfo != null) {
                        lockers.add(MapInitHelper.ofMap("dataObjId", lockDataInfo.getDataObjId(), "groupId", lockDataInfo.getGroupId(),
                                "entityKey", lockDataInfo.getEntityNumber(), "isStrict", Boolean.TRUE, "operationKey", lockDataInfo.getOperationKey()));
                    }
                }
                locker.batchRelease(lockers);
                // Re-querying after the release rebuilds the grid from the lock store, so released
                // locks drop out of the list.
                doQuery();
                this.getView().showSuccessNotification(ResManager.loadKDString("锁释放成功。", "AdjustMutexLockQueryPlugin_1", "fi-bcm-formplugin",
                        new Object[0]));
                break;
        }

    }


    private void doQuery() {
        AdjustLockOperTypeEnum lockType = AdjustLockOperTypeEnum.RecomputeLocker;
        Map<String, BcmMutexLockDataInfo> allLockerInfos = AdjustLockOperFactory.getLockerInstance(AdjustApplicationLocker.getLockType(lockType)).getAllLockInfos(lockType.entityKey());
        // All current rows are deleted first, so a reload never appends duplicates; the IntStream
        // supplies the indices 0 to n-1 of the existing rows.
        this.getModel().deleteEntryRows("entryentity", IntStream.range(0, this.getModel().getEntryRowCount("entryentity")).toArray());
        if (!CollectionUtil.isEmpty(allLockerInfos.keySet())) {
            int row = 0;
            // Rows are created in one batch and then filled in the iteration order of the map's
            // values, with row counting up from 0.
            this.getModel().batchCreateNewEntryRow("entryentity", allLockerInfos.size());
            this.getModel().beginInit();
            for (BcmMutexLockDataInfo lockDataInfo : allLockerInfos.values()) {
                this.getModel().setValue("operationkey", lockDataInfo.getOperationKey(), row);
                this.getModel().setValue("entitykey", lockDataInfo.getEntityNumber(), row);
                this.getModel().setValue("groupid", lockDataInfo.getGroupId(), row);
                this.getModel().setValue("dataobjid", lockDataInfo.getDataObjId(), row);
                this.getModel().setValue("user", LongUtil.toLong(lockDataInfo.getUserId()), row);
                // The stored locked time is read as epoch milliseconds and turned into a Date.
                this.getModel().setValue("locketime", new Date(LongUtil.toLong(lockDataInfo.getLockedTime())), row);
                this.getModel().setValue("client", lockDataInfo.getClient(), row);
                row++;
            }
            this.getModel().endInit();
        }
        this.getView().updateView("entryentity");
    }

}
