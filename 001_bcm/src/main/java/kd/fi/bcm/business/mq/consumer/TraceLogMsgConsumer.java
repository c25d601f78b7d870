package kd.fi.bcm.business.mq.consumer;

import java.util.Date;
import java.util.Map;

import kd.bos.log.api.AppLogInfo;
import kd.bos.mq.MessageAcker;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.trace.TraceLogMsg;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Consumer of trace log (Type_TraceLogMsg) messages (MQCommonPublisher.publishTraceLog): writes the
 * serialized TraceLogMsg ("tracelogmsg") to the data trace log, as OperationLogUtil writes a traced
 * operation log. Its content holds the entry: "traceId", "opName", "opDescription" and "opTime" (a Date).
 */
public class TraceLogMsgConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // The string is turned back into an object; if it holds something other than a
        // TraceLogMsg, the cast throws ClassCastException.
        TraceLogMsg traceLogMsg = (TraceLogMsg) ObjectSerialUtil.deSerializedBytes((String) message.getSendMessage().get("tracelogmsg"));
        Map<String, Object> content = traceLogMsg.getContent();
        AppLogInfo logInfo = new AppLogInfo();
        // Each value must be of its cast type or a ClassCastException ends the message; a missing
        // key sets null on the log entry.
        logInfo.setTraceId((String) content.get("traceId"));
        logInfo.setOpName((String) content.get("opName"));
        logInfo.setOpDescription((String) content.get("opDescription"));
        logInfo.setOpTime((Date) content.get("opTime"));
        OlapTraceServiceHelper.setTraceLog(logInfo);
    }
}
