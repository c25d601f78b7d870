package kd.fi.bcm.business.serviceHelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Report state checks.
 */
public class ReportServiceHelper {

    /**
     * Whether the report of the template, org and period is being executed in the formula fetch
     * menu: a row of bcm_reportexecuting with these ids exists while it runs.
     */
    public static boolean checkIsExcute(long templateId, long modelId, long entityId, long sceneId, long yearId, long periodId) {
        // All six ids must match, so a run of the same template for another period or scenario
        // does not count.
        QFilter filter = new QFilter("template", "=", templateId);
        filter.and(new QFilter("model", "=", modelId));
        filter.and(new QFilter("entity", "=", entityId));
        filter.and(new QFilter("scene", "=", sceneId));
        filter.and(new QFilter("fyear", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        return QueryServiceHelper.exists("bcm_reportexecuting", filter.toArray());
    }
}
