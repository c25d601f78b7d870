/*
 * Runs a batch of business rule scripts for one model and writes each rule's outcome onto its
 * execution record. The constructor pairs rules with records by array position. run then hands all
 * scripts to OlapServiceHelper in one call, reloads the bcm_brexecuteinfoentity records, sets
 * status, end time and reason for each rule, and saves them together. Error and log texts are also
 * put into ThreadCache under keys built from the rule id.
 */
package kd.fi.bcm.business.computing;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则执行明细记录更新
 */
public class BizRuleExecutor implements Runnable {

    private DynamicObject[] rules;
    // 执行规则与执行结果的映射关系
    private Map<Long, DynamicObject> record4rule = new HashMap<>(16);
    // 只有一个模型
    private BizRuleExecParam param;
    /**
     * Chooses both the script field, "debug" or "content", and whether every log entry or only
     * LOG-level ones go into the reason.
     */
    private boolean isDebug;

    /**
     * rules[i] is paired with records[i]; if two rules share an id, the later record replaces the
     * earlier mapping.
     */
    BizRuleExecutor(DynamicObject[] rules, DynamicObject[] records, BizRuleExecParam param, boolean isDebug) {
        this.rules = rules;
        this.param = param;
        this.isDebug = isDebug;
        if (rules.length != records.length) {
            throw new KDBizException(ResManager.loadKDString("传入的规则数和执行结果数不匹配。", "BizRuleExecutor_0", "fi-bcm-business",
                    new Object[0]));
        }
        for (int i = 0; i < rules.length; i++) {
            record4rule.put(rules[i].getLong("id"), records[i]);
        }

    }

    /**
     * 执行中、完成、失败，状态更新
     */
    @Override
    public void run() {

        // 执行，更新执行结果
        List<Pair<Long, String>> rulePairs = new ArrayList<>();
        for (DynamicObject rule : rules) {
            rulePairs.add(Pair.onePair(rule.getLong("id"), isDebug ? rule.getString("debug") : rule.getString("content")));
        }
        param.setBizRuleList(rulePairs);
        String modelNum = param.getModelNum();
        // The result maps a rule id to its error text; a missing or empty entry counts as success
        // below.
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(modelNum, Lists.newArrayList(param), null, isDebug);

        // 批量加载执行记录并更新状态
        List<Long> recIds = new ArrayList<>();
        record4rule.forEach((k, v) -> recIds.add(v.getLong("id")));
        // The returned map is keyed by record id, not rule id, which is why the lookup below goes
        // through record4rule first.
        Map<Object, DynamicObject> recs = BusinessDataServiceHelper.loadFromCache(recIds.toArray(), "bcm_brexecuteinfoentity");

        for (DynamicObject rule : rules) {
            Long ruleId = rule.getLong("id");
            DynamicObject record = recs.get(record4rule.get(ruleId).getLong("id"));
            // 即使有规则出错，成功的结果也保存
            if (StringUtils.isEmpty(result.get(ruleId))) {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
            } else {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                // 失败信息保存
                record.set("reason", result.get(ruleId));
                // 缓存错误信息
                ThreadCache.put(ruleId + "errorinfo", result.get(ruleId));
            }
            record.set("endtime", System.currentTimeMillis());
            // 前端展示运行日志
            List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>) ThreadCache.get(ruleId.toString());
            // 有时候异常导致未执行脚本
            if (infolist == null || infolist.isEmpty()) {
                // Status and end time are already set, so the record is still saved even when no
                // log was collected.
                continue;
            }
            String[] infos;
            if (isDebug) {
                infos = infolist.stream().map(log -> log.getInfo()).toArray(String[]::new);
            } else {
                infos = infolist.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG).map(log -> log.getInfo())
                        .toArray(String[]::new);
            }
            if (infos.length > 0) {
                String info = String.join("\n", infos);
                if (StringUtils.isEmpty(result.get(ruleId))) {
                    record.set("reason", info);
                } else {
                    // With an error, the reason becomes the log lines, a newline and the error
                    // text, e.g. "step1\nstep2\nDivision error".
                    record.set("reason", info + "\n" + result.get(ruleId));
                }
                // Stored under the rule id followed by "loginfo", e.g. 1001loginfo, beside the
                // "errorinfo" key set above.
                ThreadCache.put(ruleId + "loginfo", info);
            }
        }
        // One batch save covers every loaded record.
        if (recs.size() > 0) {
            SaveServiceHelper.save(recs.values().toArray(new DynamicObject[0]));
        }
    }

}
