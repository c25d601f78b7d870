package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.special.ExtMultiOrgQueryService;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * The query service that answers a query of extension data.
 */
public class ExtDataQueryFactory {

    /** The multi-org service for a query over several organizations, else the plain one. */
    public static IExtQueryService getQueryService(EdQueryComInfo queryComInfo) {
        // Returns a new service on every call.
        return queryComInfo.isMultiOrg() ? new ExtMultiOrgQueryService() : new ExtDataQueryService();
    }
}
