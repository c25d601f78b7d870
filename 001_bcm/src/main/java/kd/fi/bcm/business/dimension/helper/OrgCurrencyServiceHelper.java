package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Currencies of organizations (entity members).
 */
public class OrgCurrencyServiceHelper {

    private OrgCurrencyServiceHelper() {
    }

    /**
     * The organizations the filters select, each with "id", "number" and "currency.number". The
     * stored member keeps one currency, so the year and period do not change it.
     */
    public static DynamicObjectCollection getOrgsCurrency(QFilter[] filters, Long yearId, Long periodId) {
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,currency.number", filters);
    }
}
