/*
 * Sends MQMessage payloads as broadcasts to one fixed consumer class and method name, either
 * through the plain broadcast service or once per target application id. publishReloadDimCache
 * builds a cache-reload message from the model, the dimension, the schedule flag and the current
 * request's account and tenant. It then routes that message through
 * publishBroadcastMessageWithAppId, which always targets "bcm". When the deployment is app-split,
 * it also targets "di" and "bcm_calcnode", unless this instance already hosts them. Each per-app
 * send first checks the configured broadcast app ids.
 */
package kd.fi.bcm.common.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.broadcast.Configure;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BroadcastMessagePublisher {

    private final static String CLASS_BROADCAST_NAME = "kd.fi.bcm.business.mq.consumer.BroadcastConsumerFacade";
	private final static String METHOD_BROADCAST_NAME = "onMessage";
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,BroadcastMessagePublisher.class);
	
	/**
	 *  发布广播消息
	 * @param msg  目前只支持发送SendMessage消息
	 */
    public static void publishBroadcastMessage(MQMessage msg) {
    	// The message is turned into its send format and passed as the single argument of the
    	// consumer's onMessage call.
    	broadcastMessage(CLASS_BROADCAST_NAME,METHOD_BROADCAST_NAME,new Object[] {msg.genSendMQFormatMessage()});
    }

	/**
	 *  发布广播消息
	 * @param msg  目前只支持发送SendMessage消息
	 */
	public static void publishBroadcastMessageWithAppId(MQMessage msg) {
		// The same argument array is reused for every per-app broadcast below, so all targets
		// receive an identical payload.
		Object[] message = new Object[] {msg.genSendMQFormatMessage()};
		broadcastMessageWithApp("bcm",CLASS_BROADCAST_NAME,METHOD_BROADCAST_NAME, message);
		// The extra targets are considered only in split mode; the null check also keeps the
		// stream below from failing.
		if (Instance.isAppSplit()&& Instance.getAppIds() != null) {
			Set<String> appIds = Arrays.stream(Instance.getAppIds()).collect(Collectors.toSet());
			// Ids hosted by this instance are skipped. For example, with local ids {bcm, di}, the
			// only extra send goes to bcm_calcnode.
			if (!appIds.contains("di")){
				broadcastMessageWithApp("di",CLASS_BROADCAST_NAME,METHOD_BROADCAST_NAME, message);
			}
			if (!appIds.contains("bcm_calcnode")){
				broadcastMessageWithApp("bcm_calcnode",CLASS_BROADCAST_NAME,METHOD_BROADCAST_NAME, message);
			}
		}
	}

	/***
	 * bcm 广播消息
	 * @param appId
	 * @param className
	 * @param methodName
	 * @param params
	 */
	private static void broadcastMessageWithApp(final String appId, final String className, final String methodName, final Object[] params) {
		final Set<String> appIds = Configure.getSupportBroadcastAppids();
		// An id missing from the configured set sends nothing and only logs an error. The success
		// line is logged before the send, so it does not prove delivery.
		if (appIds.contains(appId)){
			log.info(String.format("reloadDimensionCache broadcast message success. appId:%s", appId));
			BroadcastService.broadcastMessageWithApp(appId,className, methodName, params);
		}
		else{
			log.error(String.format("reloadDimensionCache broadcast message error. appId:%s is not config", appId));
		}
	}

	/***
	 * bcm 广播消息
	 * @param className
	 * @param methodName
	 * @param params
	 */
	private static void broadcastMessage(final String className, final String methodName, final Object[] params) {
		BroadcastService.broadcastMessage(className, methodName, params);
	}


	public static void publishReloadDimCache(String modelNum, String dimNum,boolean isSchedule) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Reload);
		Map<String, Object> messageMap = new HashMap<>(16);
		messageMap.put("modelNum", modelNum);
		messageMap.put("dimNum", dimNum);
		messageMap.put("isSchedule", isSchedule);
		// RequestContext.get() must already be set for the calling thread, or these lookups cannot
		// supply account and tenant.
		messageMap.put("accountId", RequestContext.get().getAccountId());
		messageMap.put("tenantId", RequestContext.get().getTenantId());
		msg.setSendMessage(messageMap);
		publishBroadcastMessageWithAppId(msg);
	}
}
