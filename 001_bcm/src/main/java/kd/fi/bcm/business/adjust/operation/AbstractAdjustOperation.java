package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * An operation over given adjustments: it records itself, loads the adjustments with their entries as the
 * subclass asks, and hands each adjustment with its entries to the subclass. Successes, warnings and errors go to
 * the operation's record log.
 */
public abstract class AbstractAdjustOperation {

    protected final AdjustOperationContext actx;

    private final List<Long> pkids;

    private final AdjRecordLog log = new AdjRecordLog();

    public AbstractAdjustOperation(Long modelId, List<Long> pkids) {
        // The context knows only the model; scenario, year and period are 0. The record takes its
        // version from createRecordParam instead.
        this.actx = new AdjustOperationContext(modelId, 0L, 0L, 0L);
        this.pkids = pkids;
    }

    public long getModelId() {
        return actx.getModelId();
    }

    public String getModelNum() {
        return actx.getModelNum();
    }

    /**
     * Runs the operation; an error stops it and is reported in the result.
     */
    public OperationResult excute() {
        Map<String, Object> recordParam = createRecordParam();
        // Runs before the try, so a failure here reaches the caller instead of the result. Every
        // value of recordParam must be a Long; a missing key unboxes null and throws.
        log.loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(getOperationType(), (Long) recordParam.get("model"),
                (Long) recordParam.get("scenario"), (Long) recordParam.get("year"), (Long) recordParam.get("period"), pkids.size()));
        log.startLog();
        try {
            AdjustOperQueryParam queryParam = new AdjustOperQueryParam();
            // Fields are added before beforeExcute and before the load, which reads them.
            onPrepareQueryParam(queryParam);
            beforeExcute();
            Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>> datas = AdjustQueryServiceHelper.loadAdjustDataFromDB(pkids, queryParam);
            for (IDynamicObjectModel adjust : datas.p1) {
                // An adjustment without entries gets an empty list, never null.
                List<IDynamicObjectModel> entries = datas.p2.get(adjust.getLong("id"));
                dealAdjustDatas((DynamicObject) adjust.getData(), entries == null ? new ArrayList<>()
                        : entries.stream().map(entry -> (DynamicObject) entry.getData()).collect(Collectors.toList()));
            }
            afterExcute();
        } catch (Throwable t) {
            log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
        } finally {
            // endLog runs on success and on failure.
            log.endLog();
        }
        return log.toOperationResult();
    }

    protected void addSuccessOper(long pkId) {
        log.addSuccessCount();
    }

    protected void addWarnOper(String number, long pkId, String msg) {
        log.addWarningMsg(pkId, number + " : " + msg);
    }

    /** Adds the fields the operation reads. */
    protected abstract void onPrepareQueryParam(AdjustOperQueryParam queryParam);

    /** Prepares what the operation needs before the adjustments are loaded. */
    protected abstract void beforeExcute();

    /** Works on one adjustment with its entries. */
    protected abstract void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas);

    protected abstract void afterExcute();

    /** The version of the record: model, scenario, year and period ids. */
    protected abstract Map<String, Object> createRecordParam();

    protected abstract AdjustOperTypeEnum getOperationType();
}
