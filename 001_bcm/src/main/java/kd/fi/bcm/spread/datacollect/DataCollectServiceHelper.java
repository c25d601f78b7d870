package kd.fi.bcm.spread.datacollect;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DataCollectLogEnum;

/**
 * Data collection logs (bcm_datacollectlog) of report calculation.
 */
public class DataCollectServiceHelper {

    private DataCollectServiceHelper() {
    }

    /**
     * A new, unsaved error log row for a formula cell of a report: who collected it and when, the
     * model, template, organization, year, period and scenario, the cell axis, its formula and the
     * message. Log type "0" is the data collection's own. The cell id is not kept: the position
     * already names the cell.
     */
    public static DynamicObject getLog(String formula, Long templateId, Long orgId, int cid, long modelId, Long periodId,
                                       Long scenarioId, Long yearId, String msg, String axis) {
        // The row is only built here; saving it is up to the caller.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", modelId);
        log.set("template", templateId);
        log.set("org", orgId);
        log.set("fy", yearId);
        log.set("period", periodId);
        log.set("scenario", scenarioId);
        // This is the time the row is built, not the time it is saved.
        log.set("collecttime", new Date());
        // This needs a request context for the current user.
        log.set("collector", RequestContext.get().getCurrUserId());
        log.set("type", DataCollectLogEnum.ERROR.index);
        log.set("logtype", "0");
        log.set("pos", axis);
        log.set("datafrom", formula);
        log.set("error", msg);
        return log;
    }
}
