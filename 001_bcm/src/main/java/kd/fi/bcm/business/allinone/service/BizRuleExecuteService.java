/*
 * Runs business-rule scripts against one or more orgs for the context's model, fiscal year, period
 * and scenario. Each entry point loads rule ids and contents for a process through getBizRuleList.
 * doExecute then builds one parameter set per distinct org number, and runInThread runs the sets,
 * in parallel on the thread pool when there is more than one, and waits on a latch. Script errors
 * collect in a shared StringBuffer and are thrown afterwards as BcmTransferException. If
 * ThreadCache holds "cache_node_prefix" when the service is constructed, it also gathers debug log
 * text.
 */
package kd.fi.bcm.business.allinone.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

public class BizRuleExecuteService implements IBizRuleExecuteService {

    private ExecuteContext ctx;
    private OrgNode orgNode;

    /**
     * Common rules are loaded lazily once per instance and reused by later common-rule calls.
     */
    private List<Pair<Long, String>> commonRuleList;
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BizRuleExecuteService.class);
    /**
     * Set from the constructing thread's ThreadCache, so later calls from other threads keep the
     * value captured at construction.
     */
    private boolean isAllInOneTask = false;


    public BizRuleExecuteService(ExecuteContext ctx, OrgNode orgNode) {
        this.ctx = ctx;
        this.orgNode = orgNode;
        this.isAllInOneTask = isAllInOneTask();
    }

    /**
     * Without an org node, getOrgId and getOrgNumber fall back to the context's org.
     */
    public BizRuleExecuteService(ExecuteContext ctx) {
        this.ctx = ctx;
        this.isAllInOneTask = isAllInOneTask();
    }


    @Override
    public boolean executeCommonRule(String process, String currency) {
        // Wraps the single current org as a one-entry pair list and reuses the multi-org path.
        return executeMultiOrgCommonRule(process, currency, PairList.newWithParam(getOrgId(), getOrgNumber()));
    }


    @Override
    public boolean executeMultiOrgCommonRule(String process, String currency, PairList<Long, String> orgNums) {
        List<Pair<Long, String>> bizRuleList = new ArrayList<Pair<Long, String>>(10);
        bizRuleList.addAll(getCommonRuleList());
        // Returns false without executing when no Normal rule with content exists, and true once
        // the rules have run.
        if (bizRuleList.isEmpty()) {
            return false;
        }
        doExecute(bizRuleList, process, currency, orgNums);
        return true;
    }

    @Override
    public boolean executeRule(List<String> processes, String currency) {
        return executeMultiOrgRule(processes, currency, PairList.newWithParam(getOrgId(), getOrgNumber()));
    }

    @Override
    public boolean executeRule(List<String> processes, String currency, BizRuleExecuteTypeEnum executeType) {
        return executeMultiOrgRule(processes, currency, PairList.newWithParam(getOrgId(), getOrgNumber())
                ,Sets.newHashSet(executeType));
    }

    @Override
    public boolean executeRuleMultiRuleExecuteType(List<String> processes, String currency, Set<BizRuleExecuteTypeEnum> bizRuleExecuteTypeSet) {
        // An empty type set is treated as ALL rather than as matching nothing.
        if(bizRuleExecuteTypeSet.isEmpty()){
            return executeMultiOrgRule(processes, currency, PairList.newWithParam(getOrgId(), getOrgNumber()),
                    Sets.newHashSet(BizRuleExecuteTypeEnum.ALL));
        }

        return executeMultiOrgRule(processes, currency, PairList.newWithParam(getOrgId(), getOrgNumber()),bizRuleExecuteTypeSet);
    }

    private String getOrgNumber() {
        if (orgNode == null) {
            return ctx.getOrg().getNumber();
        }
        return orgNode.getNumber();
    }

    private Long getOrgId() {
        if (orgNode == null) {
            return ctx.getOrg().getId();
        }
        return orgNode.getId();
    }

    @Override
    public boolean executeRule(String process, String currency) {
        return executeRule(Lists.newArrayList(process), currency);
    }

    @Override
    public boolean executeMultiOrgRule(List<String> processes, String currency, PairList<Long, String> orgNums, Set<BizRuleExecuteTypeEnum> executeTypeSet ) {
        boolean hasExecuteRule = false;
        for (String process : processes) {
            List<Pair<Long, String>> bizRuleList = new ArrayList<Pair<Long, String>>(10);
            // The Normal catalog is rejected here because common rules must go through
            // executeCommonRule.
            if (BizRuleCatalogEnum.Normal.getNumber().equals(process)) {
                throw new KDBizException(ResManager.loadKDString("执行通用规则请使用executeCommonRule()接口!","BizRuleExecuteService_0",
                        "fi-bcm-business", new Object[0]));
            }
            bizRuleList.addAll(getBizRuleList(ctx, process,executeTypeSet));
            // A process with no rules is skipped; the result is true only if at least one process
            // ran rules.
            if (bizRuleList.isEmpty()) {
                continue;
            }
            doExecute(bizRuleList, process, currency, orgNums);
            hasExecuteRule = true;
        }
        return hasExecuteRule;
    }

    @Override
    public boolean executeMultiOrgRule(List<String> processes, String currency, PairList<Long, String> orgNums) {
        return executeMultiOrgRule(processes, currency, orgNums, Sets.newHashSet(BizRuleExecuteTypeEnum.ALL));
    }

    public boolean executeSpecialRule(String queryCatalog, String usedCatalog, String currency, PairList<Long, String> orgNums) {
        boolean hasExecuteRule = false;
        List<Pair<Long, String>> bizRuleList = new ArrayList<Pair<Long, String>>(10);
        // Rules are looked up under queryCatalog but executed with the process dimension set to
        // usedCatalog.
        bizRuleList.addAll(getBizRuleList(ctx, queryCatalog));
        if (!bizRuleList.isEmpty()) {
            hasExecuteRule = true;
            doExecute(bizRuleList, usedCatalog, currency, orgNums);
        }

        return hasExecuteRule;
    }

    private void doExecute(List<Pair<Long, String>> bizRuleList, String process, String currency, PairList<Long, String> orgNums) {
        Map<String, Long> num2IdMap = Maps.newHashMapWithExpectedSize(orgNums.size());

        boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(process);

        for(Pair<Long, String> p : orgNums.toList()) {
            String orgNum = p.p2;
            // For a related-org process, a number without "_" is replaced by the virtual entity of
            // the member found by id; numbers already containing "_" are kept.
            if (isRelaProcess && !p.p2.contains("_")) {
                orgNum = MemberReader.findEntityMemberById(ctx.getModel().number, p.p1).getVirtualEntity();
            }

            // The map is keyed by the resolved number, so when two pairs resolve to the same
            // number only the last id is kept.
            num2IdMap.put(orgNum, p.p1);
        }

        BizRuleExecParam param = null;
        StringBuffer err = new StringBuffer();
        // Each inner list holds one parameter set, so the outer list size equals the number of
        // distinct org numbers and decides whether runInThread goes parallel.
        List<List<BizRuleExecParam>> excuteParamList=new ArrayList<>(num2IdMap.size());
        for (Map.Entry<String,Long> e:num2IdMap.entrySet()) {
            List<BizRuleExecParam> excuteParams=new ArrayList<>(num2IdMap.size());
            param = new BizRuleExecParam(ctx.getModel().number);
            param.setBizRuleList(bizRuleList);
            // Entity, year, period, scenario and currency pairs are set, and the currency id is
            // resolved from its number within the model.
            param.getCommonParam()
                    .addCommonParamPair(PresetConstant.ENTITY_DIM, e.getValue(), e.getKey())
                    .addCommonParamPair(PresetConstant.FY_DIM, (Long) ctx.getFy().id, ctx.getFy().number)
                    .addCommonParamPair(PresetConstant.PERIOD_DIM, (Long) ctx.getPeriod().id, ctx.getPeriod().number)
                    .addCommonParamPair(PresetConstant.SCENE_DIM, (Long) ctx.getScenario().id, ctx.getScenario().number)
                    .addCommonParamPair(PresetConstant.CURRENCY_DIM, MemberReader.findCurrencyMemberByNum(ctx.getModel().number, currency).getId(), currency);

            param.getCommonParam()
                    .addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(ctx.getModel().number, PresetConstant.PROCESS_DIM, process).getId(), process);
            excuteParams.add(param);
            excuteParamList.add(excuteParams);
        }
        runInThread(excuteParamList, err,bizRuleList);

        // The error is thrown only after every org has run, so one failing org does not stop the
        // others.
        if (err.length() > 0)
            throw new BcmTransferException(err.toString());

    }

    private void runInThread(List<List<BizRuleExecParam>> bizRuleParamList, StringBuffer errMsg,List<Pair<Long, String>> bizRuleList) {
        StringBuffer logInfos = new StringBuffer();

        // With more than one parameter set, each set runs on the pool and the calling thread waits
        // for all of them; with exactly one, it runs inline; with none, nothing runs.
        if(bizRuleParamList.size()>1){
            CountDownLatch latch = new CountDownLatch(bizRuleParamList.size());
            for(List<BizRuleExecParam> p : bizRuleParamList) {
                ThreadPoolService.runInSyncThread(() -> {
                    try {
                        executeScript( p, errMsg , logInfos,bizRuleList);
                    } catch (Exception e1) {
                        // A task's exception is appended to the error text instead of propagating,
                        // and countDown sits in finally so that await returns even when a task
                        // fails.
                        errMsg.append(ThrowableHelper.toString(e1));
                    }finally {
                        latch.countDown();
                    }
                });
            }
            try {
                // An interrupt while waiting is logged and added to the error text, which
                // doExecute then throws.
                latch.await();
            } catch (InterruptedException e) {
                logger.error(e);
                errMsg.append(ThrowableHelper.toString(e));
            }
        }else if(bizRuleParamList.size()==1){
            executeScript( bizRuleParamList.get(0), errMsg , logInfos,bizRuleList);
        }

        //当前线程通规日志缓存起来
        String processId = (String)ThreadCache.get("cache_node_prefix");
        if (isAllInOneTask && logInfos.length() > 0) {
            ScriptDebugLogInfoUtil.collectLog2Cache(processId + "|" + ctx.getOrg().number, logInfos.toString());
        }

    }

    private void executeScript( List<BizRuleExecParam> excuteParams, StringBuffer err ,StringBuffer logInfos,List<Pair<Long, String>> bizRuleList) {
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(ctx.getModel().number,excuteParams, null,true);
        // Each non-empty value in the script result map is appended as an error message.
        if (result != null && !result.isEmpty()) {
                result.forEach((key, value) -> err.append(value));
            }
        if (isAllInOneTask) {
            // Log text is built from the first parameter set's common parameters and the ids of
            // all rules run.
            String logInfo = ScriptDebugLogInfoUtil.formatBizLogInfo(excuteParams.get(0).getCommonParam().toString()
                    , Lists.transform(bizRuleList, rule -> rule.p1));
            logInfos.append(logInfo);
        }
    }

    private boolean isAllInOneTask() {
        String processId = (String) ThreadCache.get("cache_node_prefix");
        return StringUtils.isNotEmpty(processId);
    }

    private List<Pair<Long, String>> getCommonRuleList() {
        if (commonRuleList == null) {
            commonRuleList = getBizRuleList(ctx, "Normal");
        }
        return commonRuleList;
    }

    private List<Pair<Long, String>> getBizRuleList(ExecuteContext ctx, String process) {
      return getBizRuleList(ctx, process,Sets.newHashSet(BizRuleExecuteTypeEnum.ALL));
    }

    private List<Pair<Long, String>> getBizRuleList(ExecuteContext ctx, String process,Set<BizRuleExecuteTypeEnum> executeTypeSet) {
        boolean isFalse = false;
        List<Pair<Long, String>> list = new ArrayList<Pair<Long, String>>(10);
        // Only rules that are not deleted and whose execute type is in the requested set are kept.
        QFilter filter = new QFilter("bizrule.deletestatus", "=", isFalse);
        Set<String> executeTypeCodeSet = executeTypeSet.stream().map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toSet());
        filter.and("bizrule.executetype", "in",executeTypeCodeSet);
        // For report-originated runs of the EIRpt or IRpt processes, rules are further limited to
        // those linked to the context's template ids.
        if (ctx.isFromRpt() && (SysMembConstant.isEquals("EIRpt", process) || SysMembConstant.isEquals("IRpt", process))) {
            filter.and(new QFilter("bizrule.id", "in", BizRuleExecStarter.getRuleByTmp(ctx.getTempids())));
        }
        // The filter is copied into a local variable that is never reassigned so that the lambda
        // can capture it.
        QFilter filter2 = filter;
        Collection<DynamicObject> rules = BizRuleServiceHelper.getBizRule(ctx.getModel().number, f -> f.add(filter2), new String[]{process});
        rules.forEach(e -> {
            // Rules with empty content are dropped, so a process whose rules are all empty counts
            // as having no rules.
            if (StringUtils.isNotEmpty(e.getString("bizrule.content"))) {
                list.add(Pair.onePair(e.getLong("bizrule.id"), e.getString("bizrule.content")));
            }
        });
        return list;
    }

    /**
     * Writes into the shared context, so it must be called before executing and it also affects
     * other users of that context.
     */
    public void setTemplateIds(List<Long> templateIds) {
        ctx.setTempids(templateIds);
    }

    public void setFromRpt(boolean isFromRpt) {
        ctx.setFromRpt(isFromRpt);
    }
}
