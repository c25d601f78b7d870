/*
 * Runs as a scheduled task that generates adjustment entries for each intercompany report record
 * whose id is in the serialized "reportIds" parameter, one record at a time. Each record's model,
 * template, scenario, year, period, currency and organisation are read in one query and passed to
 * AdjustRecordHelper.generateAdjustInfo together with the shared process ids. Per-record progress
 * is scaled into overall progress, and the messages are joined and sent back as custom data with a
 * flag saying whether every record returned code "0". Any exception is logged and rethrown as
 * KDBizException, and progress is set to 100 in every case.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 内部交易生成调整分录任务
 */
public class IntrAdjustTask extends AbstractTask {

    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(IntrAdjustTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

        String actioning = ResManager.loadKDString("正在生成分录", "IntrAdjustTask_1", "fi-bcm-business");
        feedbackProgress(0, actioning, null);

        List<Long> reportIds = (List<Long>) ObjectSerialUtil.deSerializedBytes(
                param.get("reportIds").toString());

        List<Long> processIds = (List<Long>) ObjectSerialUtil.deSerializedBytes(
                param.get("processIds").toString());
        String message = (String) param.get("message");
        // A missing "isFormList" parameter counts as false.
        boolean isFormList = param.get("isFormList") != null && (boolean) param.get("isFormList");

        try {
            // Stop is checked once, before any record is processed; the loop itself does not check
            // it again.
            if(isStop()) {
                stop();
            }
            // 按报表范围依次生成调整分录
            Map<Long,DynamicObject> reportMap = QueryServiceHelper.query("bcm_intrreportentity",
                    "id,model.id,papertemplate.id,papertemplate.number,papertemplate.name,entity.id,entity.number,entity.name,scenario.id,year.id,period.id,currency.id",
                    new QFilter[]{new QFilter("id","in",reportIds)}).stream().collect(Collectors.toMap(k->k.getLong("id"), v->v,(e1,e2)->e1));


            StringBuilder allMessage = new StringBuilder();
            int count = 0;
            boolean isSuccess = true;
            for (Long reportId : reportIds) {

                DynamicObject report = reportMap.get(reportId);
                // Holds a copy of count for this iteration because the lambda can only capture an
                // effectively final variable.
                int finalCount = count;
                // Maps a record's own 0–100 percent onto the whole run with integer division: with
                // 4 records, the second record (count 1) at 50% reports (100 + 50) / 4 = 37.
                Consumer<Integer> taskConsumer = percent -> feedbackProgress(
                        (100 * finalCount + percent) / reportIds.size(), actioning, null);
                Map<String, String> result = AdjustRecordHelper.generateAdjustInfo(
                        report.getLong("model.id"), report.getLong("papertemplate.id"),
                        report.getLong("scenario.id"), report.getLong("year.id"), report.getLong("period.id"),
                        report.getLong("currency.id"), report.getLong("entity.id"), processIds,
                        taskConsumer, isFormList ? "2" : "1");
                // Any code other than "0" marks the whole run as failed, but the loop still goes
                // on to the remaining records.
                if (!"0".equals(result.get("code"))) {
                    isSuccess = false;
                }
                // In list mode each record's message is prefixed with the organisation and
                // template number and name and ends with a newline; otherwise the messages are
                // joined with no separator.
                if(isFormList) {
                    allMessage.append(report.getString("entity.number")).append(" ").append(report.getString("entity.name")).append(" ")
                            .append(report.getString("papertemplate.number")).append(" ").append(report.getString("papertemplate.name")).append(" ")
                            .append(result.get("message")).append("\n");
                } else {
                    allMessage.append(result.get("message"));
                }
                count++;
            }
            // The caller's extra message is appended after all the per-record messages.
            if(! StringUtils.isBlank(message)) {
                allMessage.append(message);
            }
            // "success" is always "true" once the loop finishes; the real outcome is in "data",
            // and "message" holds the StringBuilder itself.
            Map<String,Object> result = new HashMap<>();
            result.put("success","true");
            result.put("data",isSuccess);
            result.put("message",allMessage);
            feedbackCustomdata(result);
        } catch (Exception e) {
            // The log entry records the report ids; the rethrown exception keeps the cause and
            // uses its message as the error text.
            logger.error("内部交易生成分录异常，reportIds=" + reportIds + "，", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // Runs on both success and failure, so the progress bar always ends at 100.
            feedbackProgress(100, ResManager.loadKDString("执行完成",
                    "IntrAdjustTask_2", "fi-bcm-business"), null);
        }
    }
}
