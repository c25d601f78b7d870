package kd.fi.bcm.business.allinone.service.thread;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;

/**
 * Whether a merge run was asked to stop.
 */
public class AbortThreadHelper {

    private AbortThreadHelper() {
    }

    /**
     * True when the run's progress record is being or has been terminated; a run without a
     * progress record (0) is never aborted.
     */
    public static boolean isAbortMergerProcess(long progressId) {
        // No query is made for a run without a progress record.
        if (progressId == 0) {
            return false;
        }
        QFilter qf = new QFilter("id", "=", progressId);
        // A run being terminated counts too, so a stop request is seen before termination is
        // complete.
        qf.and("fstatus", "in", Arrays.asList(ProgressStatusEnum.TERMING.getCode(), ProgressStatusEnum.TERMINATION.getCode()));
        return QueryServiceHelper.exists("bcm_mergeprogressentity", new QFilter[]{qf});
    }
}
