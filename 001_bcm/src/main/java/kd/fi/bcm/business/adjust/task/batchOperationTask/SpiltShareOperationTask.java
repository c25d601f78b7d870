/*
 * Splits audited relation-process adjustment entries into shared copies placed under a chosen
 * merge organization. beforeDispose fixes the org scope: the selected merge node plus those of its
 * children that the merge structure keeps as effective. The source validators reject entries that
 * cannot be shared, including those with an earlier share in a scope org that
 * prepareOrgCheckMsgMap marks as blocked. dispose groups each source's entries by target node and
 * builds the share copies. It then runs the target validators and, in separate transactions,
 * removes the old share relations and saves the new ones under a lock. mergeOrgNode, orgScope and
 * orgCheckMsgMap are set up early and read by every later step.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper.AdjustCommonShareTarCheckValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Fills the hooks of AbstractShareEntryTask. beforeDispose must run first, because both validator
 * hooks and dispose read the org scope it builds.
 */
public class SpiltShareOperationTask extends AbstractShareEntryTask {

    /**
     * 调整分录锁
     */
    private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);

    /**
     * The Entity node named by the "mergeorg" parameter. beforeDispose throws unless the node is
     * found and is not a leaf, so later code can treat it as a real merge node.
     */
    private IDNumberTreeNode mergeOrgNode;

    /**
     * The effective children of mergeOrgNode, with mergeOrgNode itself appended last. It drives
     * the earlier-share check, the message map, the skip set in dispose and the deletion of old
     * relations.
     */
    private List<IDNumberTreeNode> orgScope;

    /**
     * Maps an org number to a message that blocks sharing into that org. An org that is absent
     * from the map, or whose message is empty, does not block.
     */
    private Map<String, String> orgCheckMsgMap;

    @Override
    protected void beforeDispose() {
        super.beforeDispose();

        // NotFoundTreeNode is a sentinel object rather than null, so the check below compares by
        // identity.
        this.mergeOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", (Long) getUserDefineParam("mergeorg"));
        if (mergeOrgNode != IDNumberTreeNode.NotFoundTreeNode && !mergeOrgNode.isLeaf()) {
            // The children are copied into a new list so that removeIf and add below change only
            // this list.
            this.orgScope = new ArrayList<>(mergeOrgNode.getAllChildren(1));
            //筛选
            Map<Long, String> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId()),
                    orgScope.stream().map(p -> p.getId()).collect(Collectors.toList()));

            // Keeps only the children whose id is a key in the map returned for the current model,
            // scenario, year and period.
            orgScope.removeIf(p -> !effectiveOrg.containsKey(p.getId()));
            // The merge node is appended after the filter, so the filter can never drop it.
            orgScope.add(mergeOrgNode);
        } else {
            // An unknown or leaf node aborts the whole task before any validation runs.
            throw new KDBizException(ResManager.loadKDString("选中节点不存在或者非合并节点。", "SpiltShareOperationTask_1", "fi-bcm-business"));
        }
    }

    /**
     * Adds the source-side checks. AdjustCheckPermValidator is told to skip the org check; per-org
     * write permission for the scope orgs is checked in prepareOrgCheckMsgMap.
     */
    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustCheckPermValidator().setSkipOrg());
        e.addValidator(new AdjustCheckDimMemValidator());
        // Each check adds one error and returns. An entry therefore gets at most one message from
        // this validator, and the order of the checks decides which message it gets.
        e.addValidator(new AbstractValidator() {

            @Override
            protected void beforeValidate() {
                super.beforeValidate();
                // Builds the map once, before any entry is checked. prepareOrgCheckMsgMap returns
                // the same map if the field is already set.
                orgCheckMsgMap = prepareOrgCheckMsgMap();
            }

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                String process = adjust.getString("process");

                //联动分录不支持操作
                if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype")) {
                    addErrorMessage(adjust, ResManager.loadKDString("分录为联动分录，操作失败。", "AdjustCreateLinkageOperation_2", "fi-bcm-business"));
                    return;
                }

                // Only entries whose process is a relation process can be split and shared.
                if (!OrgRelaProcessMembPool.isRelaProcess(process)) {
                    addErrorMessage(adjust, ResManager.loadKDString("单体过程分录不支持执行拆分共享操作。", "SpiltShareOperationTask_6", "fi-bcm-business"));
                    return;
                }

                // The status must equal the AUDIT status string exactly.
                if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只允许共享审核状态的调整抵销。", "SpiltShareOperationTask_7", "fi-bcm-business"));
                    return;
                }

                // Entries whose entrysource is SHARE or SHARE_LINKAGE are themselves shares, so
                // they are rejected.
                if (ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
                        || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只允许源调整抵销进行共享操作。", "SpiltShareOperationTask_8", "fi-bcm-business"));
                    return;
                }
                long srcId = adjust.getLong("id");

                // 如果目标合并组织（含子），已存在与源一样的共享数据，则校验，校验不通过，报错
                orgScope.stream().anyMatch(orgNode -> {
                    // anyMatch stops at the first scope org that has both an earlier share of this
                    // source and a message. Example: with scope [A, B, M], suppose A has an
                    // earlier share but no message and B has an earlier share and is archived.
                    // Then B's message is added and M is never looked at. The boolean result is
                    // not used.
                    Long oldShareId = searchOldRelationId(srcId, orgNode.getNumber());
                    String msg = orgCheckMsgMap.get(orgNode.getNumber());
                    // A null id and a zero id both mean there is no earlier share in that org.
                    if (oldShareId != null && oldShareId != 0
                            && StringUtils.isNotEmpty(msg)) {
                        addErrorMessage(adjust, msg);
                        return true;
                    }
                    return false;
                });

            }
        });
    }

    /**
     * Checks applied to the generated share headers and entries. dispose runs them through
     * getTarValidator before anything is saved.
     */
    @Override
    protected void onTarAddValidators(AdjustValidatorExecute e) {
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckDataSysToMDDValidator());
        e.addValidator(new AdjustCommonShareTarCheckValidator());
    }

    /**
     * Every map declared below is keyed by the id of a new share header, except
     * oldAdjustHeaderMap, which is keyed by the source id.
     */
    @Override
    protected void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDataMap) {
        Map<Long, DynamicObject> oldAdjustHeaderMap =  new HashMap<>();
        Map<Long, DynamicObject> newShareAdjustMap = new HashMap<>();
        Map<Long, List<DynamicObject>> newShareEntryMap = new HashMap<>();
        Map<Long, Long> share2SrcMap = new HashMap<>();//新分录ID-旧分录ID

        // 跳过两级机构合并
        Set<String> orgNumSset = orgScope.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        // Each source runs in its own try block, so a failure adds an error for that entry number
        // and the loop moves on to the next source.
        for (DynamicObject adjust : adjustDys) {
            try {
                long adjustId = adjust.getLong("id");
                List<DynamicObject> entryList;
                // A source with no entries in adjustDataMap is skipped without an error and
                // without counting as a success.
                if(!CollectionUtil.isEmpty(entryList = adjustDataMap.get(adjustId))) {
                    IDNumberTreeNode srcMergeNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", DynUtils.getBaseId(adjust, "entity"));
                    // If the source's own entity is in the scope (the selected node or one of its
                    // kept children), the source cannot be split and is reported.
                    if (orgNumSset.contains(srcMergeNode.getNumber())) {
                        this.addErrorOper(String.format(
                                ResManager.loadKDString("%1$s : 源合并组织在目标组织架构中存在，该分录数据不可拆分共享。", "SpiltShareOperationTask_13", "fi-bcm-business"),
                                adjust.getString("number")));
                        continue;
                    }

                    // Holds the numbers of the children that getAllChildren(1) returns for the
                    // source merge node.
                    Set<String> childSet = srcMergeNode.getAllChildren(1).stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                    // groupMap maps each node returned by resolveCommonParentNode to the entries
                    // that belong under it.
                    Map<IDNumberTreeNode, List<DynamicObject>> groupMap = this.resolveCommonParentNode(adjust, entryList, mergeOrgNode);
                    // 筛除掉源两级合并组织, 把分录归集到所选择的合并组织
                    new HashSet<>(groupMap.keySet()).stream()
                            .filter(cpNode -> cpNode != IDNumberTreeNode.NotFoundTreeNode
                                    && !cpNode.getNumber().equals(mergeOrgNode.getNumber())
                                    && childSet.contains(cpNode.getNumber()))
                            .forEach(cpNode->{
                                // The stream runs over a copy of the key set, so groups can be
                                // removed from groupMap while it runs. Example: source merge S has
                                // child C, and the selected node is M. The group keyed by C is
                                // removed, a warning names the first entry's groupnum, and its
                                // entries move to M.
                                List<DynamicObject> entrysList = groupMap.remove(cpNode);
                                if (!CollectionUtil.isEmpty(entrysList)) {
                                    this.addWarnOper(String.format(
                                            ResManager.loadKDString("%1$s : 分组%2$s拆分共享后的合并组织%3$s为源合并组织的下级合并，已自动提升共享至所选合并节点下。", "SpiltShareOperationTask_11", "fi-bcm-business"),
                                            adjust.getString("number"), entrysList.get(0).getString("groupnum"), cpNode.getNumber()));
                                    // Appends the lifted entries to M's group, creating that group
                                    // if M had none.
                                    groupMap.computeIfAbsent(mergeOrgNode, k -> Lists.newArrayList()).addAll(entrysList);
                                }
                            });
                    // Groups keyed by NotFoundTreeNode are never lifted, so they also reach
                    // shareEntry. A null pair from shareEntry produces no share.
                    groupMap.forEach((cpNode, entrys) -> {
                        Pair<DynamicObject, List<DynamicObject>> newSharePair = this.shareEntry(adjust, entrys, cpNode);
                        if (newSharePair != null) {
                            long newAdjustId = newSharePair.p1.getLong("id");

                            newShareAdjustMap.put(newAdjustId, newSharePair.p1);
                            newShareEntryMap.put(newAdjustId, newSharePair.p2);
                            // Links each new header back to its source, so the success loop can
                            // fetch the source header.
                            share2SrcMap.put(newAdjustId, adjustId);
                        }
                    });
                    oldAdjustHeaderMap.put(adjustId, adjust);
                }
            } catch (Throwable t) {
                // The error text is the entry number followed by toString_Adj of the throwable.
                this.addErrorOper(adjust.getString("number") + " : " + AdjustmentServiceHelper.toString_Adj(t));
            }
        }

        List<DynamicObject> newShareHeaderList = new ArrayList<>();
        List<DynamicObject> newShareEntryList = new ArrayList<>();

        // 生成源凭证成功上的共享调整抵销及分录打回状态预校验
        OperationResult op = this.getTarValidator().excute(Pair.onePair(new ArrayList<>(newShareAdjustMap.values()), newShareEntryMap));
        // Holds the ids of sources that have at least one share passing the target checks. These
        // ids drive the success count and the deletion of old relations.
        Set<Long> srcPkIds = new HashSet<>();

        // Only headers listed in getSuccessPkIds are saved; shares that fail the target checks are
        // dropped.
        op.getSuccessPkIds().forEach(pkId->{
            DynamicObject oldAjustHeader = oldAdjustHeaderMap.get(share2SrcMap.get(pkId));
            DynamicObject newShareHeader = newShareAdjustMap.get(pkId);
            List<DynamicObject> newShareEntrys = newShareEntryMap.get(pkId);

            // 重除输入序号，设置拆分共享分录序号
            AdjustConvertUtil.setAdjustDataShowSeq(newShareEntrys, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
            // 记录共享关系
            this.prepareInsertShareRelation(oldAjustHeader, newShareHeader);

            newShareHeaderList.add(newShareHeader);
            newShareEntryList.addAll(newShareEntrys);

            // A source is counted once however many shares it yields. Example: source 10 yields
            // shares 101 and 102; the second add returns false, so addSuccessCount runs once.
            if(srcPkIds.add(oldAjustHeader.getLong("id"))) {
                this.addSuccessCount();
            }
        });

        // 批量设置单据生成规则
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", newShareHeaderList);

        // 先解除就的共享关系
        PlatUtil.executeWithTX(tx -> this.batchDeleteOldShareRelation(srcPkIds, this.orgScope));

        // This save runs in a separate executeWithTX call from the earlier deletion of old
        // relations.
        PlatUtil.executeWithTX(tx -> {
            try {
                // 保持调整抵销分录
                SaveServiceHelper.save(newShareHeaderList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(newShareEntryList.toArray(new DynamicObject[0]));
                // 更新新的共享关系
                this.batchUpdateNewShareRelation();
                // Each new header id is locked with a message for other users. The locks are
                // requested only after the headers and entries are saved.
                newShareHeaderList.forEach(head->{
                    locker.addPreparedLockKey(head.getString("id"), ResManager.loadKDString("共享预入库中，请勿操作。", "SpiltShareOperationTask_9", "fi-bcm-business"));
                });
                locker.batchRequest();
            } catch (Throwable t) {
                // Any prepared locks are released and the throwable is rethrown, so the
                // transaction call still sees the failure.
                locker.batchRelease();
                throw t;
            }
        });

        // The locks stay held while doSysToMddSameProcess runs on the new header ids. The finally
        // block releases them whether or not that step succeeds.
        try {
            PlatUtil.executeWithTX(tx -> AdjustCheckServiceHelper.doSysToMddSameProcess(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId(),
                    newShareHeaderList.stream().map(p -> p.getLong("id")).collect(Collectors.toList()), true));
        }finally {
            locker.batchRelease();
        }

        // updateAllShareOrg is handed to ThreadPoolService.runInThread with all the source
        // headers, including those that failed.
        ThreadPoolService.runInThread(() -> this.updateAllShareOrg(adjustDys));
    }

    /**
     * 调整数据准备，只生成正确性的提示
     */
    private Map<String, String> prepareOrgCheckMsgMap() {
        // The map is built lazily; a second call returns the same map without querying again.
        if (this.orgCheckMsgMap == null) {
            this.orgCheckMsgMap = new HashMap<>(orgScope.size());
            // If the current model is in the user's limited model list, writePermSet stays null
            // and the write-permission check is skipped.
            boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(_ctx().getModelId());
            List<Long> orgList = orgScope.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
            // The statuses for all scope orgs are fetched in one batch, keyed by org id.
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(_ctx().getModelId(), orgList, _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId());
            Set<String> periodStatusOpenOrgNum = ConfigServiceHelper.getBoolParam(_ctx().getModelId(), "CM012") ?
                    PeriodSettingHelper.batchSelectPeriodStatusOpen(_ctx().getModelId(), orgScope.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId(), "entrystatus") : null;
            // When the CM012 parameter is false, periodStatusOpenOrgNum is null and the period
            // check below is skipped.
            Set<Long> writePermSet = modelManage ? null : PermissionServiceImpl.getInstance(_ctx().getModelId()).matchWritePermMembers(_ctx().getSctx().getDimensionByNumber("Entity").getId(), "bcm_entitymembertree", orgList);

            // Each org is checked in a fixed order: archive, submitted flow, period, then write
            // permission. The first match wins through continue. Example: an org that is archived
            // and also lacks write permission gets only the archive message.
            for (IDNumberTreeNode orgNode : orgScope) {
                McStatus mcstatus = mcStatusMap.get(orgNode.getId());
                // An org with no status skips the archive and flow checks.
                if (mcstatus != null) {
                    //如果归档了， 则提示
                    if (mcstatus.getArchive().isArchive()) {
                        // The archive message has no placeholder, so String.format ignores the org
                        // number passed to it.
                        orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("组织在智能合并中已归档。", "SpiltShareOperationTask_2", "fi-bcm-business"), orgNode.getNumber()));
                        continue;
                    }
                    //如查看到没有处于可编辑状态，也需要提示
                    if (mcstatus.getFlow().isSubmit()) {
                        orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("%s在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。", "SpiltShareOperationTask_3", "fi-bcm-business"), orgNode.getNumber()));
                        continue;
                    }
                }

                // With the check enabled, an org whose number is missing from the open set gets
                // the period message.
                if (periodStatusOpenOrgNum != null && !periodStatusOpenOrgNum.contains(orgNode.getNumber())) {
                    orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。", "SpiltShareOperationTask_4", "fi-bcm-business"), orgNode.getNumber()));
                    continue;
                }

                if (writePermSet != null && !writePermSet.contains(orgNode.getId())) {
                    orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("当前%s组织无写入权限，无法进行操作。", "SpiltShareOperationTask_5", "fi-bcm-business"), orgNode.getNumber()));
                }
            }
        }


        // Returns the field, which is an empty map when no scope org is blocked.
        return orgCheckMsgMap;
    }

}
