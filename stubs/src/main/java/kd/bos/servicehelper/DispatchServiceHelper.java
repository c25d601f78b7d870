// Stand-in for the host platform's call of another application's business service.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * No other application runs beside the stand-in: a call is logged (app, service, method,
 * arguments) and answers null; only the general ledger's balance service answers, from the
 * balance rows in the store (LedgerBalanceService).
 */
public final class DispatchServiceHelper {

    private static final Log LOG = LogFactory.getLog(DispatchServiceHelper.class);

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        LOG.info(cloudId + "/" + appId + " " + serviceName + "." + methodName + Arrays.asList(paras));
        if ("gl".equals(appId) && LedgerBalanceService.SERVICE.equals(serviceName)) {
            return LedgerBalanceService.invoke(methodName, paras);
        }
        return null;
    }
}
