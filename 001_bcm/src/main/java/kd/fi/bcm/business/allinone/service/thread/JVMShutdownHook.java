package kd.fi.bcm.business.allinone.service.thread;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;

/**
 * Marks a merge run as terminated when the process ends while the run is still processing, so
 * that it does not block later runs.
 */
public class JVMShutdownHook {

    private JVMShutdownHook() {
    }

    public static void monitorProgress(long progressId) {
        if (progressId == 0) {
            return;
        }
        // Each call adds its own hook. Hooks run on an orderly JVM exit, not on a hard kill, so
        // the record can still stay processing.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Only a record still processing changes; a finished or failed run keeps its status.
            QFilter qf = new QFilter("id", "=", progressId).and("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode());
            DynamicObject[] running = BusinessDataServiceHelper.load("bcm_mergeprogressentity", "id,fstatus", qf.toArray());
            for (DynamicObject progress : running) {
                progress.set("fstatus", ProgressStatusEnum.TERMINATION.getCode());
            }
            // Saves an empty array when the run is no longer processing.
            SaveServiceHelper.save(running);
        }));
    }
}
