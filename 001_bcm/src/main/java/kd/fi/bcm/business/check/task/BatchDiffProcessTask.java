/*
 * Scheduled job that processes check records in batches, grouped by entity, and posts the outcome
 * as custom data. It deserializes the check settings and a multimap from entity key to record ids,
 * then passes them to ActionCheck with a callback that forwards progress. It reports progress 100
 * in a finally block before sending the result map, which also carries the difference mode.
 */
package kd.fi.bcm.business.check.task;

import com.google.common.collect.HashMultimap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 批量差异处理任务
 */
public class BatchDiffProcessTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(BatchDiffProcessTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        OperationContext context = OperationContext.get();
        if (context != null) {
            context.setFormId("bcm_checkmainpage");
        }
        String message = ResManager.loadKDString("正在批量处理中，请稍后。", "BatchDiffProcessTask_01", "fi-bcm-business", new Object[0]);
        feedbackProgress(0, message, null);
        if (this.isStop()) {
            this.stop();
        }
        Boolean success = Boolean.TRUE;
        String errorMessage = "";
        Long modelId = 0L;
        // Defaults to "0" and is replaced by the enum's value once the settings deserialize; the
        // same enum selects the difference mode inside ActionCheck.
        String diffModeValue = "0";
        Map<String, Object> executeCheckRes = new HashMap<>(16);
        try {
            if (this.isStop()) {
                this.stop();
            }
            CheckUtil.requestContextWrapper(requestContext, params);
            CheckParam checkParam = (CheckParam) ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
            modelId = checkParam.getModel().p1;
            // String concatenation turns the enum's value into text for the result map.
            diffModeValue = checkParam.getDiffModeEnum().getValue() + "";

            HashMultimap<Pair<Long,String>, Long> mulMap =
                    (HashMultimap<Pair<Long,String>, Long>) ObjectSerialUtil.deSerializedBytes((String) params.get("mulEntityMap"));
            // Uses the multimap constructor, so executeBatchDiffProcess is the method to call
            // here, because executeCheck reads the entity list that this constructor leaves unset.
            ActionCheck actionCheck = new ActionCheck(checkParam, mulMap, i-> {
                this.feedbackProgress(i, message, null);
            });
            executeCheckRes = actionCheck.executeBatchDiffProcess();
        } catch (Exception e) {
            // On failure the message becomes the error text and success turns false, while
            // diffMode and modelId keep their defaults if deserialization had not reached them.
            errorMessage = e.getMessage();
            success = Boolean.FALSE;
            log.error(e);
        } finally {
            feedbackProgress(100, errorMessage, null);
        }
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("modelId", modelId);
        // Fixed at "2" here, whereas the check task passes taskType through from its parameters.
        result.put("taskType", "2");
        result.put("message", errorMessage);
        result.put("diffMode", diffModeValue);
        // An empty map is sent when the batch run failed before returning anything.
        result.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(result);
    }


}
