package kd.fi.bcm.business.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * The common audit fields of a row about to be saved.
 */
public class CommonSqlMsgUtil {

    private CommonSqlMsgUtil() {
    }

    /**
     * Marks the row as modified now by the current user.
     */
    public static void modifi(DynamicObject obj) {
        // This only sets the fields on the row; the caller still has to save it. The user comes
        // from the current request context.
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifytime", TimeServiceHelper.now());
    }
}
