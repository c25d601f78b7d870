// Stand-in for the sibling library's data trace log service.
package kd.epm.epbs.business.log.trace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.impl.MemoryStore;

/**
 * Traced operation logs become rows of "epbs_olaptracelog" in the ORM store.
 */
public final class OlapTraceServiceHelper {

    public static final String ENTITY = "epbs_olaptracelog";

    private OlapTraceServiceHelper() {
    }

    public static void setTraceLog(AppLogInfo logInfo) {
        DynamicObject row = new DynamicObject(ENTITY);
        row.set("traceid", logInfo.getTraceId());
        row.set("opname", logInfo.getOpName());
        row.set("opdescription", logInfo.getOpDescription());
        row.set("optime", logInfo.getOpTime());
        MemoryStore.put(ENTITY, row);
    }
}
