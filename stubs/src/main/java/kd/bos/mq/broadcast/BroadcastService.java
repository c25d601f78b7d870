// Stand-in for the host platform's broadcast service (a call sent to every node); the call is recorded.
package kd.bos.mq.broadcast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.PublishedMessage;

/**
 * Each broadcast is recorded in MQFactory.published() with region "broadcast", queue the target
 * application id ("*" for all), and as message a map of className, methodName and params (a list).
 */
public final class BroadcastService {

    public static final String REGION = "broadcast";

    private BroadcastService() {
    }

    public static void broadcastMessage(String className, String methodName, Object[] params) {
        record("*", className, methodName, params);
    }

    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        record(appId, className, methodName, params);
    }

    private static void record(String appId, String className, String methodName, Object[] params) {
        Map<String, Object> call = new LinkedHashMap<String, Object>();
        call.put("className", className);
        call.put("methodName", methodName);
        call.put("params", params == null ? null : Arrays.asList(params.clone()));
        MQFactory.record(new PublishedMessage(REGION, appId, call, false));
    }
}
