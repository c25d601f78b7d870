/*
 * Collects investment-formula error and tip entries for the current thread and sends them through
 * MQCommonPublisher, together with their scope: log type, model, scene, year, period, entity and
 * tempId. createLogPoint opens or resets the thread's instance, addErrorLog and addTipLog append
 * detail maps to it, and publish sends what has built up and then empties the list. removeLogPoint
 * publishes once more and detaches the instance from the thread. close only publishes, so the
 * thread-local instance stays until removeLogPoint runs. Adding entries with no open log point
 * does nothing.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.mq.MQCommonPublisher;

import org.apache.commons.compress.utils.Lists;

public class InvestFormulaLog implements AutoCloseable {
    private static final ThreadLocal<InvestFormulaLog> tl = new ThreadLocal<>();
    // 1. 记录范围信息 log type需要打到最外层 私有
    private String logType;
    private Long modelId;
    private Long sceneId;
    private Long yearId;
    private Long periodId;
    private Long entityId;
    private long tempId;
    // 2. 记录详情列表
    private final List<Map<String, Object>> detailLogMsgList = Lists.newArrayList();

    private static InvestFormulaLog get() {
        return tl.get();
    }

    private static InvestFormulaLog getInstance() {
        return new InvestFormulaLog();
    }

    public static void createLogPoint(String logType, long modelId, Long sceneId, long yearId, long periodId
            , long entityId, long tempId) {
        // An existing instance is reused: its scope is overwritten and any unpublished details are
        // cleared. Opening a second point without publishing therefore drops the first point's
        // entries.
        InvestFormulaLog newLog = exist() ? get() : getInstance();
        newLog.logType = logType;
        newLog.modelId = modelId;
        newLog.sceneId = sceneId;
        newLog.yearId = yearId;
        newLog.periodId = periodId;
        newLog.entityId = entityId;
        newLog.tempId = tempId;
        newLog.detailLogMsgList.clear();
        tl.set(newLog);
    }

    public static void removeLogPoint() {
        publish();
        tl.remove();
    }

    public static boolean exist() {
        return get() != null;
    }

    /**
     * Does nothing when no log point is open, so callers need not check exist() first.
     */
    public static void addErrorLog(String categorized, String relationtype, String shareholder, String investeecompany, String account, String pos, String formula, String errorMsg) {
        if (exist()) {
            get().addChildFormulaLog(DataCollectLogEnum.ERROR, categorized, relationtype, shareholder, investeecompany, account, pos, formula, errorMsg);
        }
    }

    public static void addTipLog(String categorized, String relationtype, String shareholder, String investeecompany, String account, String pos, String formula, String errorMsg) {
        if (exist()) {
            get().addChildFormulaLog(DataCollectLogEnum.TIP, categorized, relationtype, shareholder, investeecompany, account, pos, formula, errorMsg);
        }
    }

    public static void publish() {
        // 发消息
        InvestFormulaLog curLogInfo = get();
        if (curLogInfo != null) {
            MQCommonPublisher.publishInvFormulaTraceLog(curLogInfo.logType,
                    curLogInfo.modelId,
                    curLogInfo.sceneId,
                    curLogInfo.yearId,
                    curLogInfo.periodId,
                    curLogInfo.entityId,
                    curLogInfo.tempId,
                    curLogInfo.detailLogMsgList
                    );
            // Cleared after sending so that a later publish, such as removeLogPoint after close,
            // does not send the same entries again.
            curLogInfo.detailLogMsgList.clear();
        }

    }
    private void addChildFormulaLog(DataCollectLogEnum logMsgType, String categorized, String relationtype, String shareholder, String investeecompany, String account, String pos, String formula, String errorMsg) {
        Map<String, Object> logMap = new HashMap<>(8);
        // Stores the enum's index rather than the constant. Tip entries also put their message
        // under the "error" key.
        logMap.put("logMsgType", logMsgType.index);
        logMap.put("categorized", categorized);
        logMap.put("relationtype", relationtype);
        logMap.put("shareholder", shareholder);
        logMap.put("investeecompany", investeecompany);
        logMap.put("account", account);
        logMap.put("pos", pos);
        logMap.put("formula", formula);
        logMap.put("error", errorMsg);
        detailLogMsgList.add(logMap);
    }

    public static List<Map<String, Object>> getDetailLogMsgList() {
        // Returns the live list, so entries added later appear in it and a publish empties it.
        // Without an open point, an immutable empty list is returned.
        return exist() ? get().detailLogMsgList : Collections.emptyList();
    }

    @Override
    public void close() throws Exception {
        InvestFormulaLog.publish();
    }
}
