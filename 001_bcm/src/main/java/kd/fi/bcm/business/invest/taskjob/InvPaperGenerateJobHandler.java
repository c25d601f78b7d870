/*
 * Runs as a scheduled task that generates elimination working papers for a list of organisations,
 * in batches on a thread pool. execute deserialises the FixedItem, the empty-sheet flag and the
 * template set into fields. generatePaperBatch then filters each organisation by permission, by
 * open data period (only when config CM012 is on), by quote lock and by submitted status, and
 * queues the rest as tasks. doRun runs a batch when it reaches the thread count and once more at
 * the end. Each worker adds its organisation to successOrgSet and returns a message. Organisations
 * that share a member number with an earlier one take that one's message and success. The result
 * reports whether every organisation succeeded, plus the messages keyed by organisation id.
 */
package kd.fi.bcm.business.invest.taskjob;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 批量生成抵销底稿Job
 */
public class InvPaperGenerateJobHandler extends AbstractTask {

    protected static final Log LOG = LogFactory.getLog(InvPaperGenerateJobHandler.class);

    /**
     * 入参
     */
    public static final String PARAM_FIXED_ITEM = "paperGenerateParam";

    /**
     * 入参, 底稿是否按照组织下所有的对象生成
     */
    public static final String IS_GENERATE_EMPTY_SHEET = "isGenerateEmptySheet";

    /**
     * 入参 模板
     */
    public static final String TEMPLATES = "templates";


    /**
     * 结果回调方法
     */
    public static final String BACK = "generatePaperBack";

    /**
     * 结果Map的Key，成功方案Id列表
     */
    public static final String SUCCESS = "success";

    /**
     * 结果Map的Key，消息
     */
    public static final String MESSAGE = "message";

    /**
     * 模型ID
     */
    private long modelId;
    /**
     * 情景
     */
    private long scenarioId;
    /**
     * 年度
     */
    private long fyId;
    /**
     * 期间
     */
    private long periodId;

    /**
     * 底稿是否按照组织下所有的对象生成
     */
    private boolean isGenerateEmptySheet;
    /**
     * 选择的模板
     */
    private Set<String> selectedTemplates;

    /**
     * 成功的组织
     */
    private final Set<Long> successOrgSet = new ConcurrentHashSet<>(16);

    /**
     * 消息与组织
     */
    private final Map<String, String> id2Message = new HashMap<>(16);

    /**
     * Messages are written only on the calling thread: directly in the filtering loop, and in
     * doRun after the pool returns.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> map) throws KDException {
        // 执行任务
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "InvPaperGenerateJobHandler_1", "fi-bcm-business", new Object[0]), null);
        // 参数解析 反序列化
        FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes((String) map.get(PARAM_FIXED_ITEM));
        isGenerateEmptySheet = (Boolean) ObjectSerialUtil.deSerializedBytes((String) map.get(IS_GENERATE_EMPTY_SHEET));
        selectedTemplates = (Set<String>) ObjectSerialUtil.deSerializedBytes((String) map.get(TEMPLATES));
        this.modelId = fixedItem.getModelId();
        this.scenarioId = fixedItem.getScenarioId();
        this.fyId = fixedItem.getFyId();
        this.periodId = fixedItem.getPeriodId();
        List<SimpleItem> orgList = fixedItem.getOrgList();

        // An empty list produces no progress calls, so the division below never runs with time
        // zero.
        int time = orgList.size();
        generatePaperBatch(orgList, (longNumber, index) -> {
            String desc = String.format(ResManager.loadKDString("正在进行第 %1$s / %2$s 次执行，组织 %3$s", "InvPaperGenerateJobHandler_2", "fi-bcm-business", new Object[0]), index + 1, time, longNumber);
            // Progress is the share of organisations reached so far; for example, index 2 of 4
            // gives 50.
            feedbackProgress((100 * index) / time, desc, null);
        });
        HashMap<String, Object> result = new HashMap<>(4);
        // True only when every listed organisation, including numbers shared through the dis map,
        // ended up in the success set.
        result.put(SUCCESS, successOrgSet.size() == orgList.size());
        result.put(MESSAGE, id2Message);
        feedbackCustomdata(result);

    }


    private void generatePaperBatch(List<SimpleItem> orgList, ObjIntConsumer<String> notifyProgress) {
        // dis maps the id of a later organisation with a duplicate member number to the id of the
        // first one with that number.
        Map<Long, Long> dis = new HashMap<>(16);
        Set<Object> orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toSet());
        DynamicObjectCollection nodeDyns = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber", new QFBuilder("id", "in", orgIds).toArray());
        Map<Long, String> id2LongNumber = nodeDyns.stream().collect(Collectors.toMap(k -> k.getLong("id"), dy -> dy.getString("longnumber"), (v1, v2) -> v1));
        // When two nodes share a number, the first keeps the map entry and the pair is recorded in
        // dis. For example, ids 3 and 8 with the same number give dis {8→3}. Only first ids
        // therefore reach allDistinctOrg.
        Map<String, Long> collect = nodeDyns.stream().collect(Collectors.toMap(k -> k.getString("number"), dy -> dy.getLong("id"), (v1, v2) -> {
            dis.put(v2, v1);
            return v1;
        }));
        Collection<Long> allDistinctOrg = collect.values();
        Set<Long> hasPermOrg = Sets.newHashSet(allDistinctOrg);
        // 移除当前用户无权限的组织
        InvRelationSearchService.dealNoPermOrg(hasPermOrg, modelId);
        // 取差集
        Sets.SetView<Long> difference = Sets.difference(Sets.newHashSet(allDistinctOrg), hasPermOrg);

        List<Callable<Pair<Long, String>>> tasks = new ArrayList<>(16);
        // Batch size is one less than the processor count. On a single processor it is zero, so
        // the in-loop flush never fires and all tasks run in the final flush.
        int threadNumber = Runtime.getRuntime().availableProcessors() - 1;
        // 获取当前期间有效组织
        // 获取数据周期  所有传入的组织
        Set<String> periodStatusOpenOrgNum = null;
        // With CM012 off, periodStatusOpenOrgNum stays null and the period check in the loop is
        // skipped.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgList.stream().map(p ->
                    BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Entity", LongUtil.toLong(p.getId())).getNumber()).collect(Collectors.toSet()), scenarioId, fyId, periodId, "entrystatus");
        }

        // Statuses for all organisations are fetched in one call before the loop rather than per
        // organisation.
        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, fyId, periodId, orgList.stream().map(p -> LongUtil.toLong(p.getId())).collect(Collectors.toSet()));
        for (int i = 0; i < orgList.size(); i++) {
            SimpleItem org = orgList.get(i);
            Long id = org.getId();
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Entity", id);
            notifyProgress.accept(id2LongNumber.get(id), i);
            Long shareId;
            // 是否有权限  直接返回无权限组织  共享组织公用一份抵销底稿
            // 其他分支产生的共享组织
            if (difference.contains(id) || (Objects.nonNull(shareId = dis.get(id)) && difference.contains(shareId))) {
                id2Message.put(id.toString(), ResManager.loadKDString("无权限或只读不能生成底稿。", "InvPaperGenerateJobHandler_3", "fi-bcm-business", new Object[0]));
            } else if (periodStatusOpenOrgNum != null && !periodStatusOpenOrgNum.contains(orgNode.getNumber())) {
                // 根据配置 周期状态配置并开启 用户指定该校验才进行此校验。
                // 如果当前组织 周期状态无法开启 不进行操作
                id2Message.put(id.toString(), ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvPaperGenerateJobHandler_4", "fi-bcm-business", new Object[0]));
            } else if (MergeControlHelper.isQuoteLocked(modelId, scenarioId, fyId, periodId, id)) {
                // 当前被版本化引用的组织
                id2Message.put(id.toString(), ResManager.loadKDString("当前组织未开启版本化。", "InvPaperGenerateJobHandler_5", "fi-bcm-business", new Object[0]));
            } else {
                McStatus mcStatus = mcStatusMap.get(id);
                // An organisation with no status entry is not blocked here.
                if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
                    id2Message.put(id.toString(), ResManager.loadKDString("当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。", "InvPaperGenerateJobHandler_6", "fi-bcm-business", new Object[0]));
                } else if (hasPermOrg.contains(id)) {
                    // 合并有权限组织/独立有权限组织
                    tasks.add(() -> generatePaperForOrgUnit(id));
                    // The batch is run as soon as it holds threadNumber tasks, which caps how many
                    // tasks are submitted at once.
                    doRun(tasks.size() == threadNumber, tasks, dis);
                }
            }
        }
        // Runs whatever partial batch is left after the loop.
        doRun(!tasks.isEmpty(), tasks, dis);
        // Copies success to the duplicates; with dis {8→3}, 8 counts as successful once 3 did.
        dis.entrySet().stream().filter(entry -> successOrgSet.contains(entry.getValue())).forEach(entry -> successOrgSet.add(entry.getKey()));

    }

    private void doRun(boolean isRun, List<Callable<Pair<Long, String>>> tasks, Map<Long, Long> dis) {
        if (isRun) {
            //异步处理数据
            List<Pair<Long, String>> resultList = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(tasks.toArray(new Callable[0]));
            for (Pair<Long, String> pair : resultList) {
                id2Message.put(pair.p1.toString(), pair.p2);
                // Duplicate-number organisations get the same message as the organisation whose
                // paper they share.
                dis.entrySet().stream().filter(entry -> entry.getValue().equals(pair.p1)).forEach(entry -> {
                    String s = id2Message.put(entry.getKey().toString(), pair.p2);
                });
            }
            // Cleared so the same list collects the next batch.
            tasks.clear();
        }
    }

    // 为单个组织生成抵销底稿
    private Pair<Long, String> generatePaperForOrgUnit(Long orgId) {
        // A new service is built for each organisation, so tasks running in parallel share only
        // the read-only fields and successOrgSet.
        InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(modelId, scenarioId, fyId, periodId, orgId, InvLimSheetLogConstant.Operation.GENERATE_LIST);
        invElimPaperGenerateService.setTemplateList(selectedTemplates);
        invElimPaperGenerateService.setInvestGenWay(isGenerateEmptySheet);
        String msg;
        try {
            Pair<Integer, String> result = invElimPaperGenerateService.generatePaper();
            // Negative counts are shown as zero, and a null detail is replaced by a space.
            int p1Max = Math.max(result.p1, 0);
            msg = String.format(ResManager.loadKDString("生成%1$s个抵销底稿。", "InvPaperGenerateJobHandler_7", "fi-bcm-business", new Object[0]), p1Max).concat(result.p2 == null ? " " : result.p2);
            // Reached only when generatePaper returns without throwing.
            successOrgSet.add(orgId);
        } catch (Exception e) {
            // A failed organisation stays out of successOrgSet, so the overall SUCCESS flag
            // becomes false.
            LOG.error(e);
            msg = String.format(ResManager.loadKDString("生成底稿失败：%1$s", "InvPaperGenerateJobHandler_8", "fi-bcm-business", new Object[0]), e.getMessage());
        }
        return Pair.onePair(orgId, msg);
    }





}
