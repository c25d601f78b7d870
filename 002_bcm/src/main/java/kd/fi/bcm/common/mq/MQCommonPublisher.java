/*
 * Wraps business events into MQMessage objects that carry a type from MQMessageTypeEnum and a map
 * body, then publishes them in the "fi" region to one of several named queues. The three-argument
 * publishMessage is the only path that actually sends. It opens a simple publisher per call,
 * publishes either inside the database transaction or directly, logs and swallows any exception,
 * and closes the publisher in every case. The helper methods differ only in message type, target
 * queue and body keys. Some bodies hold JSON strings and others hold byte-serialized objects, so a
 * changed key or encoding reaches the receiving side changed.
 */
package kd.fi.bcm.common.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.LocalDateFormat;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.oplog.OpLogs;
import kd.fi.bcm.common.trace.TraceLogMsg;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class MQCommonPublisher {

	private static final Log LOG = LogFactory.getLog(MQCommonPublisher.class);
	
	public static final String MQ_REGION = "fi";

	public static final String MQ_QUEUE_NAME = "bcm_queue";
	
	public static final String MQ_QUEUE_DC = "bcm_datacollect";

	public static final String MQ_QUEUE_CALC = "bcm_calc_queue";

	public static final String MQ_QUEUE_DI = "di";
	public static final String MQ_QUEUE_TRACELOG = "bcm_tracelog";
	public static final String MQ_QUEUE_ADJUSTDIMOPERTRACELOG = "bcm_adjustdimopertracelog";
	public static final String MQ_QUEUE_INVTRACELOG = "bcm_invtracelog";

	public static void publishMessage(MQMessage msg, boolean isTranscation, String quename){
		MessagePublisher pub = null;
		try{
			// A new publisher is created for each message and closed in the finally block, so
			// nothing is held between calls.
			pub = MQFactory.get().createSimplePublisher(MQ_REGION, quename);
			// When true, publishing goes through publishInDbTranscation. Every helper in this
			// class passes false.
			if(isTranscation){
				pub.publishInDbTranscation(null,msg.genSendMQFormatMessage());
			}else{
				pub.publish(msg.genSendMQFormatMessage());
			}
		}catch (Exception e){
			LOG.error(String.format("bcm-mq-consumer fail: %s", msg.genSendMQFormatMessage()),e);
		}finally {
			if(pub != null){
				pub.close();
			}
		}
	}
	
	/**
	 * Uses the default bcm_queue. The audit summary, op event, data trace and non-special
	 * integration messages travel this way.
	 */
	public static void publishMessage(MQMessage msg, boolean isTranscation){
		publishMessage(msg, isTranscation , MQ_QUEUE_NAME);
	}

	/**
	 * 将日志发送到 Elasticsearch
	 *
	 * @param indexName
	 * @param dataMap es 存储结构
	 */
	public static void publishAuditSummaryLog(String indexName, Map<String, Object> dataMap) {
		LOG.debug("start send audit_log message, index: " + indexName);
		// An empty index name fails fast before any message is built; dataMap itself is not
		// checked.
		if (StringUtils.isEmpty(indexName)) {
			throw new IllegalArgumentException("param 'indexName' is empty");
		}

		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Audit_Summary_Log);
		Map<String, Object> messageBody = new HashMap<>(4);
		messageBody.put("_esindex", indexName);
		// The body stores the data as a JSON string, formatting dates with LocalDateFormat.
		messageBody.put("content", JacksonUtils.toJson(dataMap, new LocalDateFormat()));
		msg.setSendMessage(messageBody);
		publishMessage(msg, false);

		LOG.debug("audit_log send message success, index: " + indexName);
	}

	/**
	 * 维度调整日志发送到队列
	 * @param modelId
	 * @param sceneId
	 * @param yearId
	 * @param periodId
	 * @param operTypeEnum
	 * @param params
	 */
	public static void publishAdjustDimOperationLog(long modelId, long sceneId, long yearId, long periodId, AdjustOperTypeEnum operTypeEnum, Map<String, Object> params) {
		// The unchecked cast throws ClassCastException if the entry is not a map. A missing or
		// empty map means nothing is published.
		Map<String, Object> logQueueMap = (Map<String, Object>) params.get("logQueueMap");
		if(logQueueMap == null || logQueueMap.keySet().isEmpty()){
			return;
		}
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_AdjustDimOperationLogMsg);
		Map<String, Object> messageBody = new HashMap<>(16);
		messageBody.put("modelId", modelId);
		messageBody.put("sceneId", sceneId);
		messageBody.put("yearId", yearId);
		messageBody.put("periodId", periodId);
		messageBody.put("opertype", operTypeEnum.getValue());
		messageBody.put("dimKeys",params.get("dimKeys"));
		messageBody.put("specialSourceKey",params.get("specialSourceKey"));
		// The log map is byte-serialized rather than JSON. dimKeys and specialSourceKey are copied
		// as given, and they may be null.
		messageBody.put("content", ObjectSerialUtil.toByteSerialized(logQueueMap));
		messageBody.put("traceId", RequestContext.get().getTraceId());
		messageBody.put("createTime", TimeServiceHelper.getTimeStamp());
		msg.setSendMessage(messageBody);
		publishMessage(msg, false, MQCommonPublisher.MQ_QUEUE_ADJUSTDIMOPERTRACELOG);
	}
	
	/**
	 * 公式追溯日志消息发送到队列
	 * @param logType
	 * @param modelId
	 * @param sceneId
	 * @param yearId
	 * @param periodId
	 * @param entityId
	 * @param tempId
	 * @param detailLogMsgList
	 */
	public static void publishInvFormulaTraceLog(String logType, long modelId, long sceneId, long yearId, long periodId, long entityId, long tempId, List<Map<String, Object>> detailLogMsgList) {
		// Nothing is published when CollectionUtil reports the detail list as empty.
		if(CollectionUtil.isEmpty(detailLogMsgList)){
			return;
		}
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_InvFormulaTraceLog);
		Map<String, Object> messageBody = new HashMap<>(16);
		messageBody.put("logType", logType);
		messageBody.put("modelId", modelId);
		messageBody.put("sceneId", sceneId);
		messageBody.put("yearId", yearId);
		messageBody.put("periodId", periodId);
		// The entity id travels under the key "orgunit", not "entityId".
		messageBody.put("orgunit", entityId);
		// Uses getOrCreate, whereas the adjust-dimension log uses get for its trace id.
		messageBody.put("userId", RequestContext.getOrCreate().getCurrUserId());
		messageBody.put("createTime", TimeServiceHelper.getTimeStamp());
		messageBody.put("tempId", tempId);
		messageBody.put("content", ObjectSerialUtil.toByteSerialized(detailLogMsgList));
		msg.setSendMessage(messageBody);
		publishMessage(msg, false, MQCommonPublisher.MQ_QUEUE_INVTRACELOG);
	}

	/**
	 * 将日志发送到 Elasticsearch
	 *
	 * @param opEventLog 日志对象
	 */
	public static void publishOpEventLog(OpLogs.OpEventLog opEventLog) {
		// Events without a model number are dropped with a warning, because the target index name
		// is derived from that number.
		if (StringUtils.isEmpty(opEventLog.getModelNumber())) {
			LOG.warn("op_log not found model number", JacksonUtils.toJson(opEventLog));
			return;
		}
		// 数据根据编码区分存储在不同的索引
		String indexName = AuditLogESIndexStrategy.buildOpLogIndexName(opEventLog.getModelNumber());
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Op_event_Log);
		Map<String, Object> messageBody = new HashMap<>(4);
		messageBody.put("_esindex", indexName);
		messageBody.put("content", JacksonUtils.toJson(opEventLog, new LocalDateFormat()));
		msg.setSendMessage(messageBody);
		publishMessage(msg, false);
	}	

	public static void publishDataCollect(List<Long> orgId, String ctx) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DataCollect);
		// The body carries the context string and the org id list under two keys, and it goes to
		// the bcm_datacollect queue.
		msg.setSendMessage(new HashMap<String, Object>(1));
		msg.getSendMessage().put("dataCollectCtx",ctx);
		msg.getSendMessage().put("dataCollectOrg",orgId);
		publishMessage(msg, false,MQ_QUEUE_DC);
	}

	public static void publishDataTraceInfo(String ctx,Long modelId) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DataTrace_DataFrom);
		Map<String,Object> map = new HashMap<>();
		map.put("dataFromList",ctx);
		map.put("modelId",modelId);
		msg.setSendMessage(map);
		publishMessage(msg, false);
	}


	public static void publishDataIntegration(String intEntity, boolean isEntryIntergate,boolean isUseSpecialService) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Integration);
		Map<String,Object> map = new HashMap<>();
		map.put("intEntity",intEntity);
		map.put("isEntryIntergate",isEntryIntergate);
		msg.setSendMessage(map);
		// When true, the message goes to bcm_calc_queue; otherwise it goes to the default
		// bcm_queue.
		if (isUseSpecialService){
			publishMessage(msg, false,MQ_QUEUE_CALC);
		}else {
			publishMessage(msg, false);
		}

	}

	public static void publishDIDataIntegration(String intEntity, boolean isUseSpecialService) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DIIntegration);
		Map<String,Object> map = new HashMap<>();
		map.put("intEntity",intEntity);
		msg.setSendMessage(map);
		// DI integration messages, single or batch, are always published to the di queue.
		publishMessage(msg, false,MQ_QUEUE_DI);
	}

	public static void publishDIDataIntegrationBat(String mqMap) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DIIntegrationBat);
		Map<String,Object> map = new HashMap<>();
		map.put("mqMap",mqMap);

		msg.setSendMessage(map);
		publishMessage(msg, false,MQ_QUEUE_DI);
	}

	public static void publishTraceLog(TraceLogMsg traceLogMsg) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_TraceLogMsg);
		msg.setSendMessage(new HashMap<>(1));
		// The trace message object is byte-serialized and sent alone to the bcm_tracelog queue.
		msg.getSendMessage().put("tracelogmsg", ObjectSerialUtil.toByteSerialized(traceLogMsg));
		publishMessage(msg, false,MQ_QUEUE_TRACELOG);
	}
}
