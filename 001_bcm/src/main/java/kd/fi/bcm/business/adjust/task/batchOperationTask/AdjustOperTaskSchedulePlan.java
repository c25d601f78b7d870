/*
 * Splits a batch adjustment operation on entry ids into groups and runs a strategy task for each
 * group, with every group reporting into one shared AdjRecordLog. dispatchOperTaskSync does the
 * work: it builds or reuses the log, splits the ids, and runs each group's strategy with its own
 * cloned context. It then sets the final status and writes a platform operation log. The continue
 * path locks the selected organizations, works out the source scenario, year and period, and
 * collects audited source entries that have not yet been continued. It then passes those ids and
 * the same log to dispatchOperTaskSync, and releases the locks at the end. The UnSync variants
 * only submit the matching sync call to the adjustment operation thread.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 调整批量操作计划 (大部分操作都可以在此拆解粒度)
 */
public class AdjustOperTaskSchedulePlan {

    /**
     * 批量操作任务拆分并开启线程执行
     *
     * @param _ctx             操作执行上下文
     * @param adjustOperType  操作类型
     * @param pkIds            需要执行的分录
     * @param userDefineParam  用户自定义需要的参数
     */
    public static void dispatchOperTaskUnSync(final AdjustOperationContext _ctx,
                                              final AdjustOperTypeEnum adjustOperType,
                                              final List<Long> pkIds,
                                              final Map<String, Object> userDefineParam) {
        // The log argument is null, so the sync call builds its own AdjRecordLog, and that log is
        // not returned to whoever calls this method.
        ThreadPoolService.runInAdjustOperThread(() ->
                dispatchOperTaskSync(_ctx, adjustOperType, pkIds, userDefineParam, null));
    }

    /**
     * 批量操作任务拆分并开启线程执行
     *
     * @param _ctx             操作执行上下文
     * @param adjustOperType  操作类型
     * @param pkIds            需要执行的分录
     * @param userDefineParam  用户自定义需要的参数
     * @param log              如果为NULL则自动创建
     */
    public static AdjRecordLog dispatchOperTaskSync(final AdjustOperationContext _ctx,
                                                    final AdjustOperTypeEnum adjustOperType,
                                                    final List<Long> pkIds,
                                                    final Map<String, Object> userDefineParam,
                                                    AdjRecordLog log) {
        // Only null returns early, with an empty log that has no record loaded and writes no
        // operation log. An empty list goes on and ends with count 0 and success 0, which gives a
        // success status.
        if (pkIds == null) {
            return new AdjRecordLog();
        }
        // When the continue path calls this method, its log is passed in with the count already
        // set by setCount, so that count drives the status check in finally.
        if (log == null) {
            // 记录当前进度 => 成功、失败、进度条
            log = buildAdjRecordLog(_ctx, adjustOperType, pkIds.size());
        }
        // 计算当前操作是否需要固定分批执行
        try {
            // The force-batch flag for this operation type is passed to
            // batchHandlerAdjustDataList, which decides how the ids are split into groups.
            boolean isForceBatch = AdjustOperTaskStrategy.isForceBatch(adjustOperType);
            List<List<Long>> groupList = AdjustQueryServiceHelper.batchHandlerAdjustDataList(pkIds, isForceBatch);
            // 任务队列集合
            List<IRunner> taskList = new ArrayList<>(16);
            for (final List<Long> group : groupList) {
                // log may be reassigned above, so a final copy is needed for the lambda. Every
                // runner writes to this one log object, possibly from different threads.
                final AdjRecordLog finalLog = log;
                taskList.add(() -> {
                    try {
                        // 直接获取对应解决器 执行
                        IBatchOperationTask operTask = AdjustOperTaskStrategy.getStrategy(adjustOperType);
                        if (operTask != null) {
                            operTask.setLog(finalLog);
                            operTask.setAdjustOperTypeEnum(adjustOperType);
                            // Each group gets its own clone of the context so that groups running
                            // in parallel do not share context state. userDefineParam is not
                            // cloned and is shared by all groups.
                            operTask.set_ctx((AdjustOperationContext) _ctx.clone());
                            operTask.setPkIds(group);
                            operTask.setUserDefineParam(userDefineParam);
                            operTask.doJob();
                        }
                    } catch (Throwable e) {
                        finalLog.addErrorMsg(AdjustmentServiceHelper.toString_Adj(e));
                    }
                });
            }
            // A single group runs on the current thread. Several groups go to child threads, and
            // this call waits until all of them finish.
            if (taskList.size() == 1) {
                taskList.get(0).doRun();
            } else {
                // 开始线程并等待队列全部完成
                ThreadPoolService.runInWaiting4AdjustChildTaskThread(taskList.toArray(new IRunner[0]));
            }
        } catch (Throwable t) {
            // Errors raised while splitting or dispatching land here. The return still runs
            // finally first, so the status and the operation log are always written.
            log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
            return log;
        } finally {
            // The status is success only when the success counter reaches the expected count. For
            // example, count 10 with 10 successes is success, and count 10 with 9 is error.
            log.setStatus(log.getCount() <= log.getSuccessConut().get() ? AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() :
                    AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
            log.endLog();

            // 记录操作日志
            ILogService logService = ServiceFactory.getService(ILogService.class);
            // The record's failedlog text is written to the platform operation log under the
            // adjustment entry list form for this model.
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(adjustOperType.getName(),
                    log.getRecordLogDy().getString("failedlog"), _ctx.getModelId(), "bcm_rptadjustentry_list");
            logService.addLog(logInfo);
        }
        return log;
    }

    /**
     * 分录延续任务拆分并开启线程执行
     *
     * @param _ctx             操作执行上下文
     * @param adjustOperType  操作类型
     * @param selectOrgs       需要延续的组织
     * @param userDefineParam  用户自定义需要的参数
     */
    public static void dispatchContinueTaskUnSync(final AdjustOperationContext _ctx,
                                                  final AdjustOperTypeEnum adjustOperType,
                                                  Set<Long> selectOrgs,
                                                  final Map<String, Object> userDefineParam) {
        ThreadPoolService.runInAdjustOperThread(() ->
                dispatchContinueTaskSync(_ctx, adjustOperType, selectOrgs, userDefineParam));
    }

    /**
     * 分录延续任务拆分并开启线程执行
     *
     * @param _ctx             操作执行上下文
     * @param adjustOperType  操作类型
     * @param selectOrgs       需要延续的组织
     * @param userDefineParam  用户自定义需要的参数
     */
    public static AdjRecordLog dispatchContinueTaskSync(final AdjustOperationContext _ctx,
                                                        final AdjustOperTypeEnum adjustOperType,
                                                        Set<Long> selectOrgs,
                                                        final Map<String, Object> userDefineParam) {
        // The log starts with count 0, because the number of entries to continue is only known
        // after the queries below; it is set later by setCount.
        AdjRecordLog log = buildAdjRecordLog(_ctx, adjustOperType, 0);
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);
        try {
            log.startLog();
            // 组织加锁的分组标识
            String groupId = String.format("%s_%s_%s_%s_%s", _ctx.getModelNum(), _ctx.getScenariodNum(), _ctx.getFyNum(),
                    _ctx.getPeriodNum(), adjustOperType.getName());

            // Changes the caller's set in place. Organizations locked by quote are removed. Each
            // remaining organization gets a prepared lock key under groupId and is kept, because
            // the lambda returns false.
            selectOrgs.removeIf(selectOrg -> {
                // 已被引用锁定的组织剔除
                if (MergeControlHelper.isQuoteLocked(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), selectOrg)) {
                    return true;
                }
                locker.addPreparedLockKey(groupId, selectOrg.toString(),
                        ResManager.loadKDString("当期%s组织正在被延续，请勿操作。", "AdjustOperTaskSchedulePlan_3", "fi-bcm-business"));
                return false;
            });
            // 实际执行加锁的结果
            Optional<String> errorLockerOp =
                    locker.batchRequest()
                            .entrySet()
                            .stream()
                            .filter(p -> !p.getValue())
                            .map(Map.Entry::getKey)
                            .findFirst();
            // The first key that failed to lock is the organization id as a string. It is turned
            // back into a Long to look up the Entity member number for the message. The exception
            // is caught below, and finally still releases the locks.
            if (errorLockerOp.isPresent()) {
                throw new KDBizException(String.format(ResManager.loadKDString("当期%s组织正在被延续，请等待其他进程执行完在操作。", "AdjustOperTaskSchedulePlan_1", "fi-bcm-business"),
                        BcmThreadCache.findNodeById(_ctx.getModelNum(), "Entity", LongUtil.toLong(errorLockerOp.get())).getNumber()));
            }
            // 首先计算源场景
            long srcScene = _ctx.getScenarioId();
            // userDefineParam must not be null and must be mutable, because it is read here and
            // written to further down.
            String specialFirstPeriod = (String) userDefineParam.get("specialFirstPeriod");
            String specialLastPeriod = (String) userDefineParam.get("specialLastPeriod");
            // The current period counts as first if it matches the optional specialFirstPeriod, or
            // if the model treats it as its first period.
            boolean isFirstPeriod = StringUtil.equals(_ctx.getPeriodNum(), specialFirstPeriod) ||
                    PeriodUtils.isFirstPeriod(_ctx.getModelNum(), _ctx.getPeriodNum());
            // Period continuation uses period journals; every other operation type uses year
            // journals.
            JournalTypeEnum journalType = AdjustOperTypeEnum.PERIODCONTINUEOPERATION == adjustOperType ?
                    JournalTypeEnum.PERIOD : JournalTypeEnum.YEAR;
            long srcYear;
            long srcPeriod;
            // 考虑延续过的，要延续出去的组织分组
            Map<Long, Set<Long>> specialPeriodMap = new HashMap<>();
            Set<Long> toContinueAdjustIds = new ConcurrentHashSet<>(16);
            // For period continuation outside the first period, the source is the previous period,
            // with the year taken from that lookup. specialLastPeriod replaces only the period
            // number, never the year.
            if (AdjustOperTypeEnum.PERIODCONTINUEOPERATION == adjustOperType && !isFirstPeriod) {
                String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelNum(), _ctx.getFyNum(),
                        _ctx.getPeriodNum(), true);
                srcYear = MemberReader.findFyMemberByNum(_ctx.getModelNum(), yearAndPeriod[0]).getId();
                srcPeriod = MemberReader.findPeriodMemberByNum(_ctx.getModelNum(),
                        StringUtils.isEmpty(specialLastPeriod) ? yearAndPeriod[1] : specialLastPeriod).getId();
            } else {
                // Otherwise, meaning year continuation or period continuation in a first period,
                // the source comes from the last carry record. The right side of the pair is a
                // year number and the left side is a period id.
                Pair<Long, String> carryList = CarryServiceHelper.getCarryLast(_ctx.getModelId(),
                        _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
                srcYear = MemberReader.findFyMemberByNum(_ctx.getModelNum(), carryList.getRight()).getId();
                srcPeriod = StringUtils.isNotEmpty(specialLastPeriod) ?
                        MemberReader.findPeriodMemberByNum(_ctx.getModelNum(), specialLastPeriod).getId() : carryList.getLeft();
                // Applies only when no specialLastPeriod is given and the model parameter
                // isIgnoreContinueSpecSet is off. Organizations with their own carry period are
                // then moved out of selectOrgs and grouped under that period's id in
                // specialPeriodMap.
                if (StringUtils.isEmpty(specialLastPeriod) && !ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isIgnoreContinueSpecSet")) {
                    // 处理指定期间延续的组织数据
                    Map<Long, String> specialCarryLastMap = CarryServiceHelper.getBatchEntityCarryLast(_ctx.getModelId(),
                            _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), selectOrgs);
                    specialCarryLastMap.forEach((orgId, period) -> {
                        selectOrgs.remove(orgId);
                        specialPeriodMap.computeIfAbsent(MemberReader.findPeriodMemberByNum(_ctx.getModelNum(), period).getId(),
                                k -> Sets.newHashSet()).add(orgId);
                    });
                }
            }
            // The period map is keyed by source period, so if an org's special carry period equals
            // srcPeriod, the default-period orgs are merged into that set and both are queried.
            specialPeriodMap.merge(srcPeriod, selectOrgs, (a, b) -> { a.addAll(b); return a; });
            // 查询可以延续的分录ID
            ThreadPoolService.runInWaiting4AdjustChildTaskThread(specialPeriodMap.entrySet().stream()
                    .map(period2OrgScope -> (IRunner) () -> toContinueAdjustIds.addAll(
                            AdjustQueryServiceHelper.queryAdjustIds(_ctx.getModelId(), srcScene, srcYear, period2OrgScope.getKey(), period2OrgScope.getValue(),
                                    new QFBuilder("adjust.journaltype", "=", journalType.getKey())
                                            .add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status())
                                            // 从关联过来的不允许再延续
                                            .add("adjust.sourcetype", "!=", ElimRptAdjSourceTypeEnum.LINK.getValue() + "").toList())))
                    .toArray(IRunner[]::new));
            // 排除已经延续的分录ID
            QFBuilder currQF = new QFBuilder();
            // Finds entries in the current model, scenario, year and period whose source type is
            // continue. Their extend field holds the source entry id.
            currQF.add("model", "=", _ctx.getModelId());
            currQF.add("scenario", "=", _ctx.getScenarioId());
            currQF.add("year", "=", _ctx.getFyId());
            currQF.add("period", "=", _ctx.getPeriodId());
            currQF.add("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()));
            // Each extend value is removed from the candidates. For example, if source entry 101
            // was already continued into this period, 101 is dropped. Try-with-resources closes
            // the DataSet.
            try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(Collections.singleton("extend"), currQF, null, -1)) {
                ds.forEachRemaining(row -> toContinueAdjustIds.remove(row.getLong("extend")));
            }
            // An empty result only adds a warning. The dispatch below still runs with an empty
            // list and ends with count 0.
            if (toContinueAdjustIds.isEmpty()) {
                log.addWarningMsg(String.format(ResManager.loadKDString("%s操作 : 不存在可延续的分录。", "AdjustOperTaskSchedulePlan_2", "fi-bcm-business"), adjustOperType.getName()));
            }
            // This count becomes the target that dispatchOperTaskSync compares with the success
            // counter.
            log.setCount(toContinueAdjustIds.size());
            // These values reach every strategy through setUserDefineParam. Note that srcPeriod
            // holds the whole source-period-to-organization map, not a single period id.
            userDefineParam.put("srcScene", srcScene);
            userDefineParam.put("srcYear", srcYear);
            // 源期间与组织的对应关系
            userDefineParam.put("srcPeriod", specialPeriodMap);
            // 开始拆分给不同的策略进行处理
            log = dispatchOperTaskSync(_ctx, adjustOperType, new ArrayList<>(toContinueAdjustIds), userDefineParam, log);
        } catch (Throwable t) {
            // Lock failures and query errors arrive here. The return still runs finally, which
            // releases the locks.
            log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
            return log;
        } finally {
            // dispatchOperTaskSync has already called endLog on this same log, so it is called
            // again here.
            log.endLog();
            // The prepared organization locks are released on every path, including after a failed
            // lock request.
            locker.batchRelease();
        }
        return log;
    }

    /**
     * Creates the operation record for this type, context and expected size, loads it into a new
     * log, and returns the log after startLog.
     */
    private static AdjRecordLog buildAdjRecordLog(AdjustOperationContext _ctx, AdjustOperTypeEnum adjustOperType, int size) {
        AdjRecordLog log = new AdjRecordLog();
        log.loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(adjustOperType,
                _ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), size));
        return log.startLog();
    }
}
