package kd.fi.bcm.common.trace;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * Ties operation logs to the data trace of the current request.
 */
public class OlapComTraceUtil {

    /**
     * Whether data tracing is on: the global (model 0) parameter IS_OPEN_DATATRACE.
     */
    public static boolean isTrace() {
        // Not cached here; each check reads the parameter again, so a change applies to the next
        // call.
        return ParamSettingServiceHelper.getBoolean(0L, ConfigEnum.IS_OPEN_DATATRACE.getNumber());
    }

    /**
     * Stamps the log with the trace id of the current request.
     */
    public static void setTraceLog(AppLogInfo logInfo) {
        RequestContext rc = RequestContext.get();
        // Outside a request there is no context, and the log keeps whatever trace id it already
        // had.
        if (rc != null) {
            logInfo.setTraceId(rc.getTraceId());
        }
    }
}
