// Stand-in for the host platform's service locator.
package kd.bos.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.impl.MemoryStore;

/**
 * The only service asked for is the operation log: its entries become rows of "bos_operationlog"
 * in the ORM store.
 */
public final class ServiceFactory {

    public static final String LOG_ENTITY = "bos_operationlog";

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) new StoreLogService();
        }
        throw new IllegalArgumentException("No service " + type.getName());
    }

    private static final class StoreLogService implements ILogService {

        @Override
        public void addLog(AppLogInfo logInfo) {
            DynamicObject row = new DynamicObject(LOG_ENTITY);
            row.set("user", logInfo.getUserID());
            row.set("org", logInfo.getOrgID());
            row.set("optime", logInfo.getOpTime());
            row.set("clienttype", logInfo.getClientType());
            row.set("clientip", logInfo.getClientIP());
            row.set("clientname", logInfo.getClientName());
            row.set("bizappid", logInfo.getBizAppID());
            row.set("bizobjid", logInfo.getBizObjID());
            row.set("opname", logInfo.getOpName());
            row.set("opdescription", logInfo.getOpDescription());
            row.set("traceid", logInfo.getTraceId());
            MemoryStore.put(LOG_ENTITY, row);
        }

        @Override
        public void addBatchLog(List<AppLogInfo> logInfos) {
            for (AppLogInfo logInfo : logInfos) {
                addLog(logInfo);
            }
        }
    }
}
