package kd.fi.bcm.common;

import kd.bos.db.DBRoute;

/**
 * Database routes of the consolidation application and of the EPM base library.
 */
public class BCMConstant {

    /**
     * The route key of the consolidation database.
     */
    public static final DBRoute DBROUTE = DBRoute.of("bcm");

    /**
     * The route key of the EPM base library.
     */
    public static final DBRoute EPM = DBRoute.of("epm");
}
