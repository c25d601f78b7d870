package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;

/**
 * Continues the audited adjustments the schedule plan found in the source period: each one is copied with its
 * entries into the context's scenario, year and period as a new adjustment of source type CONTINUE whose
 * "extend" holds the source id (the plan skips sources already continued by it), given the source's permission
 * class, and saved through the adjustment save with its checks. Each saved copy counts as a success, each refused
 * one as an error.
 */
public class PeriodContinueOperationTask extends AbstractShareEntryTask {

    @Override
    protected void onTarAddValidators(AdjustValidatorExecute e) {
        // the copies are checked by the adjustment save
    }

    /**
     * Every adjustment id in adjustDys needs a list in adjustDataMap, even an empty one; a missing
     * key fails in the entry loop.
     */
    @Override
    protected void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDataMap) {
        List<DynamicObject> heads = new ArrayList<>(adjustDys.size());
        Map<Long, List<DynamicObject>> headDatas = new HashMap<>(adjustDys.size());
        Map<Long, Long> src2tarMap = new HashMap<>(adjustDys.size());
        for (DynamicObject adjust : adjustDys) {
            IDynamicObjectModel head = new LoadDynamicModel(adjust).copy(true);
            AdjustOperationHelper.resetElim(head, false);
            // A fresh id makes the copy a new adjustment instead of overwriting its source.
            head.set("id", DBServiceHelper.genGlobalLongId());
            head.set("sourcetype", ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
            // The source id is read from adjust, not from head, whose id has just been replaced.
            head.set("extend", adjust.getLong("id"));
            head.set("creator", _ctx().getUser());
            head.set("createtime", _ctx().getNowTime());
            // Heads and entry rows both take the context's scenario, year and period, so the copy
            // lands in the target version.
            setVersion(head);
            List<DynamicObject> datas = new ArrayList<>(16);
            for (DynamicObject adjustData : adjustDataMap.get(adjust.getLong("id"))) {
                IDynamicObjectModel data = new LoadDynamicModel(adjustData).copy(true);
                data.set("id", DBServiceHelper.genGlobalLongId());
                // Each copied row points at the new head, so it is saved under the copy rather
                // than the source.
                data.set("adjust", head.getData());
                setVersion(data);
                datas.add((DynamicObject) data.getData());
            }
            heads.add((DynamicObject) head.getData());
            // Rows are keyed by the copy's id, the same id the head carries.
            headDatas.put(head.getLong("id"), datas);
            src2tarMap.put(adjust.getLong("id"), head.getLong("id"));
        }
        // All heads are numbered in one call before the save.
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", heads);
        OperationResult op = AdjustOperationHelper.saveDataWithCheck(_ctx(), heads, headDatas);
        op.getAllErrorInfo().forEach(error -> addErrorOper(error.getTitle() + " : " + error.getMessage()));
        if (op.getMessage() != null) {
            addErrorOper(op.getMessage());
        }
        // One success per saved copy; refused copies were already reported as errors above.
        op.getSuccessPkIds().forEach(pkId -> addSuccessCount());
        // Removing through the values view drops the whole entry. For example, with 3 sources and
        // 2 saved copies, 2 pairs remain, so the permission class goes only to saved copies.
        src2tarMap.values().retainAll(op.getSuccessPkIds());
        // Keyed source id to copy id.
        AdjustOperationHelper.clonePermClassFromSrcAdjust(_ctx().getModelId(), src2tarMap);
    }

    private void setVersion(IDynamicObjectModel row) {
        row.set("scenario", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_scenemembertree", _ctx().getScenarioId()));
        row.set("year", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_fymembertree", _ctx().getFyId()));
        row.set("period", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_periodmembertree", _ctx().getPeriodId()));
    }
}
