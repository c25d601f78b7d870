package kd.fi.bcm.formplugin.adjust.export;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The background task of the adjustment batch export: runs the export service the form serialized
 * into the job's "service" parameter and feeds its result ({data, message, excelMsg}) back.
 */
public class AdjustBatchExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        // "service" holds the AdjustBatchExportService the form serialized with ObjectSerialUtil.
        AdjustBatchExportService service = (AdjustBatchExportService) ObjectSerialUtil.deSerializedBytes((String) params.get("service"));
        Map<String, Object> result = new HashMap<>(JSONObject.parseObject(service.export()));
        // Progress 100 reports the task as ended, carrying data, message and excelMsg.
        feedbackProgress(100, null, result);
    }
}
