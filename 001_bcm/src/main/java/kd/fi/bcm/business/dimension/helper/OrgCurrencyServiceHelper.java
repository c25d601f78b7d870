package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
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
        // Year and period are accepted but not read, so every period gives the same result.
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,currency.number", filters);
    }

    /**
     * The currency member (id, number, name) of the organization's own currency in the org's model;
     * null when the org or its currency member is not found.
     */
    public static DynamicObject getCurrencyDynById(Long orgId, Long yearId, Long periodId) {
        // The model id comes from the org row, so the currency is looked up in the org's own model
        // only.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,model.id,currency.number",
                new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null) {
            return null;
        }
        // Matched by number against the org's currency number. Null when the model has no currency
        // member of that number.
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name",
                new QFilter[]{new QFilter("model", "=", org.getLong("model.id")),
                        new QFilter("number", "=", org.getString("currency.number"))});
    }
}
