// Stand-in for the host platform's service locator.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.impl.MemoryStore;

/**
 * The services asked for: the operation log, whose entries become rows of "bos_operationlog" in
 * the ORM store, and the coding rules, kept as rows of "bos_coderule" (bizobject, prefix, length,
 * serial = the last number given).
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
        if (type == ICodeRuleService.class) {
            return (T) new StoreCodeRuleService();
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

    private static final class StoreCodeRuleService implements ICodeRuleService {

        private static DynamicObject rule(String entityId) {
            for (DynamicObject row : MemoryStore.rows("bos_coderule")) {
                if (entityId.equals(row.getString("bizobject"))) {
                    return row;
                }
            }
            return null;
        }

        @Override
        public boolean isExist(String entityId, DynamicObject data, String orgId) {
            return rule(entityId) != null;
        }

        @Override
        public synchronized List<String> getNumbers(String entityId, List<DynamicObject> dataList) {
            DynamicObject rule = rule(entityId);
            List<String> numbers = new ArrayList<>(dataList.size());
            long serial = rule.getLong("serial");
            for (int i = 0; i < dataList.size(); i++) {
                serial++;
                numbers.add(rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("length")) + "d", serial));
            }
            rule.set("serial", serial);
            MemoryStore.put("bos_coderule", rule);
            return numbers;
        }
    }
}
