package kd.fi.bcm.business.extdata;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Locks on extension data (bcm_extdatalock): a locked data model may not be written for the org,
 * scenario, year, period and currency.
 */
public class ExtDataLockServiceHelper {

    /**
     * Only static methods; no instances.
     */
    private ExtDataLockServiceHelper() {
    }

    public static boolean isLocked(Long modelId, Long extModelId, Long orgId, Long sceneId, Long fyId, Long periodId, Long currencyId) {
        // All seven must match, so a lock on another currency or period does not block this one.
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("extmodel", "=", extModelId))
                .and(new QFilter("entity", "=", orgId))
                .and(new QFilter("scenario", "=", sceneId))
                .and(new QFilter("year", "=", fyId))
                .and(new QFilter("period", "=", periodId))
                .and(new QFilter("currency", "=", currencyId));
        return QueryServiceHelper.exists("bcm_extdatalock", filter.toArray());
    }
}
