package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * Keeps the report tasks of "my tasks" (bcm_mytaskreport: report, reportstatus) in step with their
 * reports.
 */
public class MyTaskStatusHelper {

    /**
     * After the reports were reset or deleted (reset true, the only use), their tasks go back to
     * not woven.
     */
    public static void synchronizeTaskStatusForPK(Object[] reportIds, boolean reset) {
        // Passing reset false does nothing. An empty array returns before any query with an empty
        // in-list is sent.
        if (!reset || reportIds.length == 0) {
            return;
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load("bcm_mytaskreport", "id,reportstatus",
                new QFilter[]{new QFilter("report", "in", reportIds)});
        for (DynamicObject task : tasks) {
            // All tasks of the given reports are loaded, set and saved in one batch.
            task.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
        }
        SaveServiceHelper.save(tasks);
    }
}
