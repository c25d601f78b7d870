/*
 * Scheduled job that runs an entity-by-entity check and posts the outcome back as custom data. It
 * reads the serialized check settings and entity list from the job parameters and hands them to
 * ActionCheck with a callback that forwards each percentage as progress feedback. It then reports
 * progress 100 in a finally block before building the result map.
 */
package kd.fi.bcm.business.check.task;

import java.util.HashMap;
import java.util.List;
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
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ActionCheckTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ActionCheckTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        OperationContext context = OperationContext.get();
        if (context != null) {
            // Ties the running operation to the check main page form when an operation context
            // exists.
            context.setFormId("bcm_checkmainpage");
        }
        String message = ResManager.loadKDString("正在对账中，请稍后。", "ActionCheckTask_01", "fi-bcm-business", new Object[0]);
        feedbackProgress(0, message, null);
        if (this.isStop()) {
            this.stop();
        }
        Boolean success = Boolean.TRUE;
        String errorMessage = "";
        Long modelId = 0L;
        Map<String, Object> executeCheckRes = new HashMap<>(16);
        try {
            if (this.isStop()) {
                this.stop();
            }
            CheckUtil.requestContextWrapper(requestContext, params);
            CheckParam checkParam = (CheckParam) ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
            modelId = checkParam.getModel().p1;
            List<Tuple<Long, String, String>>  entities = (List<Tuple<Long, String, String>>) ObjectSerialUtil.deSerializedBytes((String) params.get("entities"));
            ActionCheck actionCheck = new ActionCheck(checkParam, entities, i-> {
                this.feedbackProgress(i, message, null);
            });
            executeCheckRes = actionCheck.executeCheck();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            success = Boolean.FALSE;
            log.error(e);
        } finally {
            // On success the error text is still empty, so the final progress call carries an
            // empty message.
            feedbackProgress(100, errorMessage, null);
        }
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("modelId", modelId);
        result.put("message", errorMessage);
        // These three values come straight from the job parameters so the receiver gets them back
        // with the result.
        result.put("unOpenPeriodOrg", params.get("unOpenPeriodOrg"));
        result.put("permInfo", params.get("permInfo"));
        result.put("taskType", params.get("taskType"));
        // The merged check result travels as a serialized string, the same way the inputs arrived.
        result.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(result);
    }

}
