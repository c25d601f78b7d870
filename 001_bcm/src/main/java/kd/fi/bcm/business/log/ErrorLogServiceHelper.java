package kd.fi.bcm.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 错误日志：后台任务的失败记录（bcm_errorlog）。
 */
public class ErrorLogServiceHelper {

    /** Stores one failure of the operation for the model, with the current user and time. */
    public static void saveErrorLog(long modelId, String operation, String message) {
        DynamicObject log = new DynamicObject("bcm_errorlog");
        log.set("model", modelId);
        log.set("operation", operation);
        log.set("message", message);
        // The creator is the current request's user, so this needs a RequestContext.
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        // Each call saves its single row at once.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
