/*
 * Runs the business rules assigned to a paper template for one set of dimension members and keeps
 * an execution record for each rule. execBizRule drives three steps. getTemplateAssignRule reads
 * the template's rule assignments, filtered by when they run. getExecParams turns the dimension
 * member ids into one execution parameter that carries the rule contents. doExecBizRule creates
 * the execution records, passes the parameters to the OLAP script service, then writes status,
 * reason and times back. Per-rule log lines and start and end times are read from ThreadCache
 * under keys built from the rule id, so they are only found if execution filled them on the same
 * thread.
 */
package kd.fi.bcm.business.papertemplate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.innertrade.report.IntrBizRuleHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 报表模板规则执行服务类
 */
public class PaperTemplateRuleHelper {

    /**
     * Static logger shared by all calls; it only records the info messages written when nothing
     * can be executed.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, IntrBizRuleHelper.class);

    /**
     * 执行模板分配的业务规则，并回填执行记录
     *
     * @param modelId          模型id
     * @param templateId       模板id
     * @param dimValueMap      维度id
     * @param ruleExecType     规则执行类型：打开、保存、手工执行
     * @param ruleType         业务规则执行类型
     * @param paramConsumer    对执行参数的额外设置，可为null
     * @return 规则执行结果
     */
    public static ResultBox execBizRule(Long modelId, Long templateId, Map<String, Long> dimValueMap,
                                        PaperTemplateRuleTypeEnum ruleExecType, BizRuleExecuteTypeEnum ruleType,
                                        Consumer<BizRuleExecParam> paramConsumer) {
        // Each early return leaves a user message in the box; data is set only when execution
        // produced records.
        ResultBox resultBox = ResultBox.of();
        //获取模板信息
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(modelId, templateId);
        //Step1:获取模板分配规则
        DynamicObjectCollection rules = getTemplateAssignRule(modelId, Sets.newHashSet(templateId), ruleExecType);
        // Negated isNotEmpty is true for a null or empty collection, so the method stops before
        // any dimension member is resolved.
        if (!CollectionUtils.isNotEmpty(rules)) {
            logger.info(String.format("模板%s分配规则为空。", template.getString("number")));
            resultBox.add(ResManager.loadKDString("当前模板分配规则为空，请检查相关配置。", "PaperTemplateRuleHelper_3", "fi-bcm-business", new Object[0]));
            return resultBox;
        }
        //Step2:构建规则执行参数
        List<BizRuleExecParam> paramList = getExecParams(modelId, template, dimValueMap, rules, ruleType, paramConsumer);
        // getExecParams returns an empty list only when no allocation exists for these rules under
        // the process member, so the process number is resolved again here just for the message.
        if (CollectionUtils.isEmpty(paramList)) {
            IDNumberTreeNode processNode = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(modelId), dimValueMap.get(PresetConstant.PROCESS_DIM));
            logger.info(String.format("模板%s在过程%s上没有可调用的规则。", template.getString("number"), processNode.getNumber()));
            resultBox.add(String.format(ResManager.loadKDString("当前模板在过程%s上没有可调用的规则，请检查相关配置。",
                    "PaperTemplateRuleHelper_1", "fi-bcm-business", new Object[0]), processNode.getNumber()));
            return resultBox;
        }
        //Step3:调用报表引擎执行规则
        Object[] result = doExecBizRule(modelId, paramList, rules);
        // An empty array means no execution record was created, because no allocation came back
        // for the rule ids.
        if (result.length == 0) {
            logger.info(String.format("模板%s没有可调用的规则。", template.getString("number")));
            resultBox.add(ResManager.loadKDString("当前模板没有可调用的规则，请检查相关配置。", "PaperTemplateRuleHelper_2", "fi-bcm-business", new Object[0]));
        } else {
            resultBox.setData(result);
        }
        return resultBox;
    }

    /**
     * Creates one execution record per allocated rule, runs every parameter in a single call to
     * the report engine, then marks each record as succeeded or failed and saves all of them.
     */
    private static Object[] doExecBizRule(Long modelId, List<BizRuleExecParam> paramList, DynamicObjectCollection rules) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Only the first parameter is read for the process and model numbers; getExecParams builds
        // exactly one, and the caller has already checked that the list is not empty.
        BizRuleExecParam param = paramList.get(0);
        // Repeats the allocation query from getExecParams with the same rule ids and process
        // number, so the records match the rules that were put into the parameter.
        Collection<DynamicObject> allocateRecords = BizRuleServiceHelper.getBizRule(modelNum, f -> f.add("bizrule.id", "in", rules.stream().map(e -> e.getLong("bizrule.id")).collect(Collectors.toSet())), param.getProcessNumber());
        //创建规则执行记录
        DynamicObject[] records = BizRuleExecStarter.createExecRecord(allocateRecords.toArray(new DynamicObject[0]), param, modelId);
        //调用报表引擎执行规则，执行后回填执行记录
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), paramList, ApplicationTypeEnum.CM);
        for (DynamicObject record : records) {
            long bizRuleId = record.getLong("bizrule");
            // The cache key is the plain rule id; only entries at LOG level are kept, joined with
            // commas.
            List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>) ThreadCache.get(String.valueOf(bizRuleId));
            String executeInfoMsg = "";
            if (CollectionUtils.isNotEmpty(infolist)) {
                executeInfoMsg = infolist.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG).map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
            }
            //result 结果为执行失败时的数据
            String reason = result.get(bizRuleId);
            if (StringUtils.isNotEmpty(reason)) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                // The failure reason comes first, with the log lines after it on a new line.
                record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
            } else {
                //执行结果都不是成功就是失败，不存在一半失败或成功情况
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason", executeInfoMsg);
            }
            // The start time is set only if it was cached; a missing end time falls back to the
            // current time, so every record gets an end time.
            if (ThreadCache.get(bizRuleId + "startTime") != null) {
                record.set("starttime", ThreadCache.get(bizRuleId + "startTime"));
            }
            if (ThreadCache.get(bizRuleId + "endTime") != null) {
                record.set("endtime", ThreadCache.get(bizRuleId + "endTime"));
            } else {
                record.set("endtime", System.currentTimeMillis());
            }
        }
        // All records are updated in one batch after the loop, not one at a time.
        SaveServiceHelper.update(records);
        return records;
    }

    /**
     * 构建规则执行参数
     */
    public static List<BizRuleExecParam> getExecParams(Long modelId, DynamicObject template, Map<String, Long> dimValueMap,
                                                       DynamicObjectCollection rules, BizRuleExecuteTypeEnum ruleType, Consumer<BizRuleExecParam> paramConsumer) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The process member is resolved first because the allocation lookup is filtered by its
        // number.
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(modelNum, dimValueMap.get(PresetConstant.PROCESS_DIM));
        Collection<DynamicObject> allocateRecords = BizRuleServiceHelper.getBizRule(modelNum, f -> f
                        .add("bizrule.id", "in", rules.stream().map(e -> e.getLong("bizrule.id")).collect(Collectors.toSet())),
                processNode.getNumber());
        if (CollectionUtils.isEmpty(allocateRecords)) {
            // An empty list rather than null, so the caller's isEmpty check handles it.
            return new ArrayList<>(16);
        }
        //将所有业务规则id-规则内容键值对拿到，然后给规则执行参数即可
        List<Pair<Long, String>> bizRuleList = allocateRecords.stream()
                .filter(e -> kd.fi.bcm.fel.common.StringUtils.isNotEmpty(e.getString("bizrule.content")))
                .map(e -> Pair.onePair(e.getLong("bizrule.id"), e.getString("bizrule.content")))
                .collect(Collectors.toList());

        BizRuleExecParam param = new BizRuleExecParam(modelNum);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, dimValueMap.get(PresetConstant.ENTITY_DIM));
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, dimValueMap.get(PresetConstant.SCENE_DIM));
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, dimValueMap.get(PresetConstant.FY_DIM));
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, dimValueMap.get(PresetConstant.PERIOD_DIM));

        //EC、DC币种取组织的币种
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(modelNum, dimValueMap.get(PresetConstant.CURRENCY_DIM));
        // EC and DC are replaced by the organisation's own currency. For example, if the selected
        // member's number equals EC's number, the member whose number is orgNode.getCurrency() is
        // used instead.
        if (CurrencyEnum.EC.getNumber().equals(currencyNode.getNumber()) ||
                CurrencyEnum.DC.getNumber().equals(currencyNode.getNumber())) {
            currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency());
        }
        // Six dimensions are passed to the engine, each as an id and number pair.
        param.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgNode.getId(), orgNode.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, sceneNode.getId(), sceneNode.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, yearNode.getId(), yearNode.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, periodNode.getId(), periodNode.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyNode.getId(), currencyNode.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, processNode.getId(), processNode.getNumber());

        param.setBizRuleList(bizRuleList);
        param.setExecuteType(ruleType);
        param.setPaperTemplateNumber(template.getString("number"));
        param.setPaperTemplateId(template.getLong("id"));
        // The consumer runs last, so it can override anything set above.
        if (paramConsumer != null) {
            paramConsumer.accept(param);
        }
        // The result is always a single-element list once allocations exist.
        return Lists.newArrayList(param);
    }


    /**
     * 获取模板分配规则
     *
     * @param modelId    模型 ID
     * @param templateIds  模板 IDs
     * @param ruleType   规则执行类型，手工执行时排除打开和保存时执行的规则，传null时不按执行类型过滤
     * @return 获取的模板分配规则
     */
    public static DynamicObjectCollection getTemplateAssignRule(Long modelId, Set<Long> templateIds, PaperTemplateRuleTypeEnum ruleType) {
        // 按模板过滤
        QFilter filter = new QFilter("papertemplate", "in", IntrTemplateHelper.getGroupTmplIds(modelId, templateIds));
        // A null type applies no filter on when a rule runs.
        if (ruleType != null) {
            // Manual execution keeps only rules flagged to run neither on open nor on save.
            if (PaperTemplateRuleTypeEnum.MANUAL == ruleType) {
                filter.and("execwhenopen", "=", false);
                filter.and("execwhensave", "=", false);
            } else {
                // Any other type uses its code as the field name, and that field must be true.
                filter.and(ruleType.getCode(), "=", true);
            }
        }
        // 查询关联的规则及其执行事项
        return QueryServiceHelper.query("bcm_brallocateentity", "bizrule.id,execwhenopen,execwhensave,papertemplate",
                new QFilter[]{filter});
    }
}
