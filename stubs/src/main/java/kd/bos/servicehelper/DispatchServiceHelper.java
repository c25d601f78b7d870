// Stand-in for the host platform's call of another application's business service.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * No other application runs beside the stand-in: a call is recorded (app, service, method,
 * arguments) and answers null.
 */
public final class DispatchServiceHelper {

    private static final List<List<Object>> CALLS = new ArrayList<List<Object>>();

    private DispatchServiceHelper() {
    }

    public static synchronized Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        CALLS.add(Arrays.<Object>asList(cloudId, appId, serviceName, methodName, Arrays.asList(paras)));
        return null;
    }

    /** Stand-in helper: the calls made so far. */
    public static synchronized List<List<Object>> calls() {
        return new ArrayList<List<Object>>(CALLS);
    }
}
