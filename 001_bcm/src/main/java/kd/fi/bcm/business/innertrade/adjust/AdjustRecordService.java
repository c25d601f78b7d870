/*
 * Builds automatic elimination entries for one merge organization from intercompany trade report
 * rows, driven by the enabled entry settings of each template in the shared AdjustICContext.
 * generateAdjustInfo checks the org's periods and quote lock, initializes the context, and then
 * handles each template in turn. For each template it drops settings whose earlier entries must be
 * kept, deletes the old automatic entries of the rest, and converts the setting rows into
 * AdjustTmplSetting objects. It then pairs each report row with the settings of the same business
 * type and hands the result to saveAdjustInfo. saveAdjustInfo opens one head per setting and one
 * entry group per row, fills a balancing Bn() entry, validates members and locks, and saves heads,
 * entries and link mappings in one transaction. The context `ac` and the lazily created balance
 * checker are the only state shared between calls.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustBuilder;
import kd.fi.bcm.common.adjust.AdjustHeadDyn;
import kd.fi.bcm.common.adjust.IAdjustEntry;
import kd.fi.bcm.common.adjust.IAdjustHead;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * description: 生成分录服务
 **/
public class AdjustRecordService {
    /**
     * Timing logger: startWatch in generateAdjustInfo opens the measurement and infoEnd closes it
     * after a successful run; the info lines in between mark each step of a template.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustRecordService.class.getClass());

    /**
     * 平衡数公式标记
     */
    private static final String BN_FUN = "Bn()";
    /**
     * Context shared by every method here. Its init() is only called inside generateAdjustInfo,
     * after the period and quote-lock checks, and the later steps read model, dimensions, org maps
     * and flags from it.
     */
    private AdjustICContext ac;

    /**
     * Only stores the context; nothing is loaded until generateAdjustInfo runs.
     */
    public AdjustRecordService(AdjustICContext adjustICContext) {
        this.ac = adjustICContext;
    }

    /**
     * 执行
     *
     * @return 执行结果
     */
    public Map<String, String> generateAdjustInfo() {
        // Failures inside the try block are not rethrown: they become code "-1" with the exception
        // message, while success gives code "0" and the count of saved heads.
        log.startWatch();
        Map<String, String> result = new HashMap<>(16);
        // Looked up before the try block; its number is used for the period checks and in every
        // log and error message below.
        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(), "bcm_entitymembertree", ac.getMergeOrgId());
        // Sums, over all templates, the number of heads that saveAdjustInfo reports as saved.
        int count = 0;
        try {
            //判断该组织是否已开启数据期间和调整分录期间
            checkOrgPeriodOpen(orgMember.getNumber());

            // A quote-locked org is rejected before any data is touched; the exception is turned
            // into code "-1" by the outer catch.
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), ac.getMergeOrgId());
            if (isQuoteLocked) {
                throw new KDBizException(String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，不能生成抵销分录：%s", "AdjustRecordService_6", "fi-bcm-business", new Object[0]), orgMember.getNumber()));
            }

            //初始化上下文
            ac.init();

            // Only enabled settings (status "1") of this model and of the context's templates are
            // loaded. The process filter is added only when process ids are given; otherwise
            // settings of every process qualify.
            QFilter qFilter = new QFilter("model", "=", ac.getModelId());
            qFilter.and(new QFilter("templateid", "in", ac.getTmpIds()));
            qFilter.and(new QFilter("status", "=", "1"));
            if (!CollectionUtils.isEmpty(ac.getProcessIds())) {
                qFilter.and(new QFilter("process", "in", ac.getProcessIds()));
            }

            // Loads every field of the setting entity, and also "entryentity.seq" because it is
            // not among the entity's top-level field keys. The key set is copied first, since a
            // map's keySet view does not support add.
            Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
            fields = new HashSet<>(fields);
            fields.add("entryentity.seq");

            // Settings are grouped by template so that each template below is handled on its own;
            // a template with no enabled setting has no key and is skipped at the null check.
            Map<Long, List<DynamicObject>> adjsettingMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_adjsetting", String.join(",", fields), new QFilter[]{qFilter}))
                    .collect(Collectors.groupingBy(d -> d.getLong("templateid")));
            // Divisor for the progress values. The division is on integers, so with 4 templates
            // each one reports 6, 12, 18 and 25, and with more than 100 templates every step
            // reports 0. An empty id list never reaches the division because the loop body does
            // not run.
            int tmplCount = ac.getTmpIds().size();
            for (Long tmpId : ac.getTmpIds()) {
                try {
                    List<DynamicObject> adjsettings = adjsettingMap.get(tmpId);
                    if (adjsettings == null || adjsettings.isEmpty()) {
                        continue;
                    }
                    // removeSettingAndDelAdjust, called next, removes entries from adjsettings
                    // itself, so every later step of this template sees only the settings that
                    // survived it.
                    log.info(String.format("组织：%s，初始化AdjustICContext耗时", orgMember.getNumber()));

                    // 删除历史分录
                    removeSettingAndDelAdjust(adjsettings);
                    log.info(String.format("组织：%s，删除历史分录耗时", orgMember.getNumber()));
                    // Progress values restart from the same fractions for every template rather
                    // than adding up; the finally block sets 100 at the end.
                    freshProcess(25 / tmplCount);

                    // 分录实体设置转换(转自定义实体)
                    List<AdjustTmplSetting> tempSettingList = changeDynamicObjectToEntity(adjsettings);
                    log.info(String.format("组织：%s，初始化模版耗时", orgMember.getNumber()));
                    freshProcess(50 / tmplCount);

                    // 根据分录设置生成分录数据
                    List<AdjustReportData> adjustReportData = generateAdjustDataBytmpl(tempSettingList, tmpId);
                    log.info(String.format("组织：%s，准备分录数据耗时", orgMember.getNumber()));
                    freshProcess(75 / tmplCount);

                    // 保存抵销分录
                    int adjCount = saveAdjustInfo(adjustReportData);
                    log.info(String.format("组织：%s，保存完分录数据耗时", orgMember.getNumber()));
                    freshProcess(100 / tmplCount);

                    // Only reached when all steps of this template succeed, so a failed template
                    // adds nothing to the count.
                    count = count + adjCount;
                } catch (Exception e) {
                    // Per-template failure. When the execute source type is "0", the message is
                    // prefixed with the template's number and name, logged, and the loop goes on
                    // with the next template. Already saved templates stay saved and count toward
                    // the result. For any other source type the message is rethrown, the outer
                    // catch reports code "-1", and the remaining templates are not processed.
                    DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(ac.getModelId(), tmpId);
                    String message = e.getMessage();
                    if (templateInfo != null && "0".equals(ac.getExecuteSourceType())) {
                        message = String.format("%s %s %s", templateInfo.getString("number"), templateInfo.getString("name"), message);
                    }

                    if ("0".equals(ac.getExecuteSourceType())) {
                        log.error(String.format("组织 %s 生成分录发生错误：%s", orgMember.getNumber(), message));
                        continue;
                    }
                    throw new KDBizException(message);
                }
            }
            // Reached when every template either succeeded or was skipped by the "0" source type
            // rule, so code "0" can come with a count of zero.
            result.put("code", "0");
            result.put("message", String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
            log.infoEnd(String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
        } catch (Exception e) {
            // Any exception from the checks, context init, setting load or a rethrown template
            // failure ends up here. The full stack is logged and only the message is returned.
            log.error(String.format("组织 %s，生成分录发生错误,\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message", String.format(ResManager.loadKDString("生成分录失败：%s", "AdjustRecordHelper_03", "fi-bcm-business", new Object[0]), e.getMessage()));
            return result;
        } finally {
            // Runs on success and on failure, so a caller's progress bar always reaches 100.
            freshProcess(100);
        }

        return result;
    }

    /**
     * 移除存在非自动生成分录或分录被锁定的分录设置，删除其余设置已生成的自动分录
     *
     * @param adjsettings 分录模版设置
     */
    private void removeSettingAndDelAdjust(List<DynamicObject> adjsettings) {
        // Maps each setting id to its earlier entries. A setting with no mapping row has no
        // earlier entry and is kept with nothing to delete.
        Map<Long, Pair<Boolean, Set<Long>>> pairMap = getAdjustInfo(adjsettings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        Set<Long> needDeleteAdjustIds = new HashSet<>(16);
        // An explicit iterator is used so that settings can be removed from the caller's list
        // while walking it.
        for (Iterator<DynamicObject> it = adjsettings.iterator(); it.hasNext(); ) {
            DynamicObject setting = it.next();

            Pair<Boolean, Set<Long>> setPair = pairMap.get(setting.getLong("id"));
            if (setPair != null) {
                //如果存在非自动生成的分录 不删除
                if (setPair.p1) {
                    it.remove();
                } else if (checkLockAdjust(setPair.p2)) {
                    it.remove();
                } else {
                    // Only the automatic entries of settings that pass both checks are collected
                    // for deletion.
                    needDeleteAdjustIds.addAll(setPair.p2);
                }
            }

            // The call sits inside the loop and the set is never cleared, so each pass hands over
            // every id gathered so far. A failed delete throws from deleteAdjustInfo and aborts
            // the whole template.
            if (!needDeleteAdjustIds.isEmpty()) {
                deleteAdjustInfo(needDeleteAdjustIds);
            }
        }
    }

    /**
     * 刷新进度条
     *
     * @param percent 百分比
     */
    private void freshProcess(int percent) {
        // No consumer means the caller asked for no progress reporting, and the call is skipped.
        if (ac.getTaskConsumer() != null) {
            //刷新进度条
            ac.getTaskConsumer().accept(percent);
        }
    }

    /**
     * 获取分录模板的分录信息
     *
     * @param adjSettingIds 分录设置ID
     * @return Boolean-是否存在非自动生成的分录 Set-Long 自动生成的分录ID
     */
    private Map<Long, Pair<Boolean, Set<Long>>> getAdjustInfo(Set<Long> adjSettingIds) {
        //Long 分录设置ID Boolean-是否存在非自动生成的分录 Set-Long 自动生成的分录ID
        Map<Long, Pair<Boolean, Set<Long>>> result = new HashMap<>(16);
        // Reads the link rows that saveAdjustInfo writes with the INTER_TRADE_ADJSETTING biz type,
        // where linkid is a setting id. They are restricted to entries of this context's year,
        // scenario, period and merge org, so entries of other periods or orgs are never touched.
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
                "elim.id,elim.sourcetype,linkid",
                new QFilter[]{
                        new QFilter("model", "=", ac.getModelId())
                        , new QFilter("biztype", "=", LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType())
                        , new QFilter("elim.year", "=", ac.getYearId())
                        , new QFilter("elim.scenario", "=", ac.getScenarioId())
                        , new QFilter("elim.period", "=", ac.getPeriodId())
                        , new QFilter("elim.entity", "=", ac.getMergeOrgId())
                        , new QFilter("linkid", "in", adjSettingIds)
                }
        );
        if (mappings != null && !mappings.isEmpty()) {
            // Groups the link rows by setting id; a setting id without rows gets no key in the
            // result.
            Map<Long, List<DynamicObject>> mappingMap = mappings.stream().collect(Collectors.groupingBy(e -> e.getLong("linkid")));
            mappingMap.forEach((adjSettingId, list) -> {
                Set<Long> autoAdjustIds = new HashSet<>(16);
                // isLock becomes true as soon as one linked entry's source type is not AUTO. It is
                // stored as p1 of the pair, and removeSettingAndDelAdjust reads it as "keep this
                // setting's entries".
                boolean isLock = false;
                for (DynamicObject m : list) {
                    if (m.getInt("elim.sourcetype") == ElimRptAdjSourceTypeEnum.AUTO.getValue()) {
                        autoAdjustIds.add(m.getLong("elim.id"));
                    } else {
                        isLock = true;
                    }
                }
                // p2 holds only the ids of AUTO entries. When isLock is true these ids are ignored
                // by the caller.
                result.put(adjSettingId, Pair.onePair(isLock, autoAdjustIds));
            });
        }
        return result;
    }

    /**
     * 检查维度组织锁定状态
     *
     * @param adjustIds 分录ID
     * @return 是否存在被锁定或者只读的维度组织
     */
    private boolean checkLockAdjust(Set<Long> adjustIds) {
        // An empty or null id set returns false without asking the lock service.
        if (CollectionUtils.isEmpty(adjustIds)) {
            return false;
        }
        // A non-empty result table means at least one entry hits a locked or read-only dimension
        // org, and the full table is logged.
        HashBasedTable<Long, Long, String> checkResult = AdjustOperationHelper.batchCheckOlapDataLockByIds(adjustIds, null);
        if (!checkResult.isEmpty()) {
            log.error("维度组织已被锁定，checkResult：" + checkResult);
            return true;
        }
        return false;
    }

    /**
     * 检查维度组织锁定状态
     *
     * @param entry 分录
     * @return 是否存在被锁定或者只读的维度组织
     */
    private boolean checkLockEntry(DynamicObject entry) {
        // Same lock check as checkLockAdjust, but on a single entry that has not been saved yet;
        // checkAdjust calls it as its last validation.
        HashBasedTable<Long, Long, String> checkResult = AdjustOperationHelper.batchCheckOlapDataLock(Lists.newArrayList(entry), null);
        if (!checkResult.isEmpty()) {
            log.error(String.format("维度组织已被锁定，entry：%s   checkResult：%s", entry, checkResult));
            return true;
        }
        return false;
    }

    /**
     * @param adjustIds 需要删除的分录ID
     */
    private void deleteAdjustInfo(Set<Long> adjustIds) {
        // Deletes only through the automatic-entry delete path, scoped to this context's model,
        // scenario, year and period. An unsuccessful result is logged and thrown with its message
        // and all error details.
        OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(
                "innertrade:AdjustRecordServicedeleteAdjustInfo", ac.getModelId(), ac.getScenarioId(),
                ac.getYearId(), ac.getPeriodId(), new ArrayList<>(adjustIds));
        if (!operationResult.isSuccess()) {
            log.error(String.format("deleteAdjustInfo error, Message: %1$s   AllErrorInfo :%2$s ", operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
            throw new KDBizException(String.format("AdjustClearServiceHelper.batchDeleteAutoAdjust :Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
        }
    }

    /**
     * 实体转换
     *
     * @param adjsettings 内部交易分录设置
     * @return 内部交易分录实体
     */
    private List<AdjustTmplSetting> changeDynamicObjectToEntity(List<DynamicObject> adjsettings) {
        // Copies each setting row into an AdjustTmplSetting. The scenario, year, period, merge org
        // and currency come from the context rather than from the row, so every setting of one run
        // shares them.
        List<AdjustTmplSetting> result = new ArrayList<>(16);
        for (DynamicObject dy : adjsettings) {
            AdjustTmplSetting adjustTmplSetting = new AdjustTmplSetting();
            adjustTmplSetting.setId(dy.getLong("id"));
            adjustTmplSetting.setModelId(dy.getLong("model.id"));
            adjustTmplSetting.setTemplateId(dy.getLong("templateid"));
            adjustTmplSetting.setScenarioId(ac.getScenarioId());
            adjustTmplSetting.setStatus(dy.getString("status"));
            adjustTmplSetting.setNumber(dy.getString("number"));
            adjustTmplSetting.setName(dy.getString("name"));
            adjustTmplSetting.setBusinessType(dy.getString("businesstype"));
            adjustTmplSetting.setJournalType(dy.getString("journaltype"));
            adjustTmplSetting.setProcessId(dy.getLong("process.id"));
            adjustTmplSetting.setDescription(dy.getString("description"));

            adjustTmplSetting.setYearId(ac.getYearId());
            adjustTmplSetting.setPeriodId(ac.getPeriodId());
            adjustTmplSetting.setMergeOrgId(ac.getMergeOrgId());
            adjustTmplSetting.setCurrencyId(ac.getCurrencyId());
            adjustTmplSetting.setLinkageType(dy.getInt("islinkage"));
            adjustTmplSetting.setAdjustCatalogId(dy.getLong("adjustcatalog.id"));

            // Template entries are kept in a HashSet, which loses their order; buildAdjust
            // restores it by sorting on seq.
            Set<AdjustTmplSetting.Entry> entrySet = new HashSet<>(16);
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            if (entryentity != null && entryentity.size() > 0) {
                for (DynamicObject entry : entryentity) {
                    AdjustTmplSetting.Entry tmplEntry = new AdjustTmplSetting.Entry();
                    tmplEntry.setId(entry.getLong("id"));

                    tmplEntry.setAccount(entry.getLong("accountdyn.id"));
                    tmplEntry.setAccountNum(entry.getString("accountdyn.number"));
                    tmplEntry.setAccountType(entry.getString("accountclasstype"));
                    tmplEntry.setAudittrail(entry.getLong("audittraildyn.id"));
                    tmplEntry.setAudittrailNum(entry.getString("audittraildyn.number"));
                    tmplEntry.setAudittrailType(entry.getString("audittrailclasstype"));
                    tmplEntry.setDim1(entry.getLong("dim1dyn.id"));
                    tmplEntry.setDim1Num(entry.getString("dim1dyn.number"));
                    tmplEntry.setDim1Type(entry.getString("dim1classtype"));
                    tmplEntry.setDim2(entry.getLong("dim2dyn.id"));
                    tmplEntry.setDim2Num(entry.getString("dim2dyn.number"));
                    tmplEntry.setDim2Type(entry.getString("dim2classtype"));
                    tmplEntry.setDim3(entry.getLong("dim3dyn.id"));
                    tmplEntry.setDim3Num(entry.getString("dim3dyn.number"));
                    tmplEntry.setDim3Type(entry.getString("dim3classtype"));
                    tmplEntry.setDim4(entry.getLong("dim4dyn.id"));
                    tmplEntry.setDim4Num(entry.getString("dim4dyn.number"));
                    tmplEntry.setDim4Type(entry.getString("dim4classtype"));
                    tmplEntry.setDim5(entry.getLong("dim5dyn.id"));
                    tmplEntry.setDim5Num(entry.getString("dim5dyn.number"));
                    tmplEntry.setDim5Type(entry.getString("dim5classtype"));
                    tmplEntry.setDim6(entry.getLong("dim6dyn.id"));
                    tmplEntry.setDim6Num(entry.getString("dim6dyn.number"));
                    tmplEntry.setDim6Type(entry.getString("dim6classtype"));
                    tmplEntry.setDatasort(entry.getLong("datasortdyn.id"));
                    tmplEntry.setDatasortNum(entry.getString("datasortdyn.number"));
                    tmplEntry.setDatasortType(entry.getString("datasortclasstype"));

                    tmplEntry.setMultigaap(entry.getLong("multigaapdyn.id"));
                    tmplEntry.setMultigaapNum(entry.getString("multigaapdyn.number"));
                    tmplEntry.setMultigaapType(entry.getString("multigaapclasstype"));
                    tmplEntry.setChangetype(entry.getLong("changetypedyn.id"));
                    tmplEntry.setChangetypeNum(entry.getString("changetypedyn.number"));
                    tmplEntry.setChangetypeType(entry.getString("changetypeclasstype"));
                    tmplEntry.setEntity(entry.getString("entity"));
                    tmplEntry.setMycompany(entry.getString("mycompany"));
                    tmplEntry.setOpcompany(entry.getString("opcompany"));

                    // The entry's formula is its debit text when that is non-empty, otherwise its
                    // credit text. An entry configured on both sides is therefore read from the
                    // debit side.
                    String filed = StringUtils.isNotEmpty(entry.getString("debit")) ? entry.getString("debit") : entry.getString("credit");
                    tmplEntry.setDebit(entry.getString("debit"));
                    tmplEntry.setCredit(entry.getString("credit"));
                    // Bn marks the balancing entry. It gets no field, and its amount is filled
                    // later from the head's imbalance.
                    tmplEntry.setBn(BN_FUN.equals(filed));
                    // Default empty field set; non-Bn entries replace it below with a one-element
                    // set.
                    tmplEntry.setFieldIds(Sets.newHashSet());
                    tmplEntry.setSeq(entry.getInt("seq"));

                    // A Bn entry's audit trail, data sort and multi-GAAP ids are copied onto the
                    // setting itself. When several entries are Bn, the last one in the
                    // collection's order wins. The data sort id feeds the header's data sort
                    // dimension in buildAdjustHeader.
                    if (BN_FUN.equals(filed)) {
                        adjustTmplSetting.setAudittrailId(tmplEntry.getAudittrail());
                        adjustTmplSetting.setDatasortId(tmplEntry.getDatasort());
                        adjustTmplSetting.setMultigaapId(tmplEntry.getMultigaap());
                    } else {
                        // The formula text itself is stored as a field id.
                        // generateAdjustDataBytmpl later maps it to a column number of the
                        // intercompany table.
                        Set<String> fieldSet = new HashSet<>(16);
                        fieldSet.add(filed);
                        tmplEntry.setFieldIds(fieldSet);
                    }
                    entrySet.add(tmplEntry);
                }
            }
            adjustTmplSetting.setEntryCol(entrySet);
            result.add(adjustTmplSetting);
        }
        return result;
    }

    /**
     * 根据分录模版生成分录
     *
     * @param tempSettingList 分录模板
     * @return 分录数据
     */
    private List<AdjustReportData> generateAdjustDataBytmpl(List<AdjustTmplSetting> tempSettingList, Long tmpId) {
        // The year and period nodes are only used for their names in the head name built below.
        IDNumberTreeNode yearNode = MemberReader.findMemberById(ac.getModel().p1, "bcm_fymembertree", ac.getYear().p1);
        IDNumberTreeNode periodNode = MemberReader.findMemberById(ac.getModel().p1, "bcm_periodmembertree", ac.getPeriod().p1);

        // Maps the mapped field of each custom dimension (such as "dim1") to the dimension's
        // number, which is also the key of that dimension's value in a report row.
        // Collectors.toMap throws if two custom dimensions share a mapped field.
        Map<String, String> cusDimMap = ac.getAllDims().values().stream().filter(e -> !e.getBoolean("issysdimension")).collect(Collectors.toMap(k -> k.getString("fieldmapped"), v -> v.getString("number")));
        IntrMergeParam param = new IntrMergeParam(ac.getModel(), tmpId, ac.getEntity(),
                ac.getScenario(), ac.getYear(), ac.getPeriod(), ac.getCurrency());
        // Queries the intercompany report rows of this template for the context's model, org,
        // scenario, year, period and currency.
        IntrTable intrTable = QueryIntrDataHelper.queryIntrDataByParam(param);

        List<AdjustReportData> result = new ArrayList<>(16);
        if (intrTable != null && intrTable.getRows() != null && intrTable.getRows().size() > 0) {
            // Maps a head field's id (or its number when the id is null) to the field's number,
            // which is the key used in row data. On duplicate keys the later field wins.
            Map<String, String> fieldIdNumMap = intrTable.getHead().stream().collect(Collectors.toMap(e -> e.getId() == null ? e.getNumber() : e.getId().toString(),
                    IntrField::getNumber, (e1, e2) -> e2));
            for (IntrRow row : intrTable.getRows()) {
                //业务类型
                if (row.getData().get("INTR_001") == null || StringUtils.isEmpty((String) row.getData().get("INTR_001"))) {
                    continue;
                }

                // The seller org number comes from the org column and the buyer org number from
                // the counterparty column. getOrgIdByDimType later picks one of them per entry.
                String salerOrgNum = row.getData().get(IntrConstant.FIELD_ORG_NUMBER).toString();
                String buyerOrgNum = row.getData().get(IntrConstant.FIELD_IC_NUMBER).toString();
                String businessType = row.getData().get("INTR_001").toString();

                //按业务类型过滤分录设置
                Set<AdjustTmplSetting> settings = tempSettingList.stream().filter(e -> e.getBusinessType().equals(businessType)).collect(Collectors.toSet());
                for (AdjustTmplSetting adjustTmplSetting : settings) {
                    AdjustReportData reportData = new AdjustReportData(adjustTmplSetting);
                    reportData.setRow(row);
                    // findOrgIdByNum throws when an org cannot take entries, which aborts the
                    // whole template, not just this row.
                    reportData.setSalerOrgId(findOrgIdByNum(salerOrgNum));
                    reportData.setSalerOrgNumber(salerOrgNum);
                    reportData.setBuyerOrgId(findOrgIdByNum(buyerOrgNum));
                    reportData.setBuyerOrgNumber(buyerOrgNum);
                    // For example, setting "Sales" with business type "01" gives "Sales(01)_<year
                    // name>_<period name>".
                    reportData.setAdjname(String.format("%s(%s)_%s_%s", adjustTmplSetting.getName(), businessType, yearNode.getName(), periodNode.getName()));
                    reportData.setReportRowId(row.getId());
                    // Missing dimension values become "" here. A "$Cur" template entry then looks
                    // up a member by that empty number, fails, and makes getMemberIdBySign throw.
                    reportData.setAccount(row.getData().get("Account") == null ? "" : row.getData().get("Account").toString());
                    reportData.setAudittrail(row.getData().get("AuditTrail") == null ? "" : row.getData().get("AuditTrail").toString());
                    // A custom dimension value is read only when the model maps that dimension;
                    // otherwise the value stays "".
                    reportData.setDim1(cusDimMap.containsKey("dim1") && row.getData().get(cusDimMap.get("dim1")) != null ? row.getData().get(cusDimMap.get("dim1")).toString() : "");
                    reportData.setDim2(cusDimMap.containsKey("dim2") && row.getData().get(cusDimMap.get("dim2")) != null ? row.getData().get(cusDimMap.get("dim2")).toString() : "");
                    reportData.setDim3(cusDimMap.containsKey("dim3") && row.getData().get(cusDimMap.get("dim3")) != null ? row.getData().get(cusDimMap.get("dim3")).toString() : "");
                    reportData.setDim4(cusDimMap.containsKey("dim4") && row.getData().get(cusDimMap.get("dim4")) != null ? row.getData().get(cusDimMap.get("dim4")).toString() : "");
                    reportData.setDim5(cusDimMap.containsKey("dim5") && row.getData().get(cusDimMap.get("dim5")) != null ? row.getData().get(cusDimMap.get("dim5")).toString() : "");
                    reportData.setDim6(cusDimMap.containsKey("dim6") && row.getData().get(cusDimMap.get("dim6")) != null ? row.getData().get(cusDimMap.get("dim6")).toString() : "");

                    reportData.setDatasort(row.getData().get("DataSort") == null ? "" : row.getData().get("DataSort").toString());
                    reportData.setMultigaap(row.getData().get("MultiGAAP") == null ? "" : row.getData().get("MultiGAAP").toString());
                    reportData.setChangetype(row.getData().get("ChangeType") == null ? "" : row.getData().get("ChangeType").toString());

                    List<AdjustReportData.Entry> entries = new ArrayList<>(16);
                    Set<AdjustTmplSetting.Entry> tmplEntrySet = adjustTmplSetting.getEntryCol();
                    tmplEntrySet.forEach(tmplEntry -> {
                        AdjustReportData.Entry entryData = new AdjustReportData.Entry(tmplEntry);

                        //如果是非BN的公式，从字段取值
                        if (!tmplEntry.isBn() && tmplEntry.getFieldIds() != null && tmplEntry.getFieldIds().stream().findFirst().isPresent()) {
                            String fieldId = tmplEntry.getFieldIds().stream().findFirst().get();
                            Object amount = row.getData().getOrDefault(fieldIdNumMap.get(fieldId), BigDecimal.ZERO);
                            if (!NumberUtil.isNumeric(amount.toString())) {
                                amount = BigDecimal.ZERO;
                            }
                            if (StringUtils.isNotEmpty(tmplEntry.getDebit())) {
                                entryData.setDebitAmount(new BigDecimal(amount.toString()));
                            } else {
                                entryData.setCreditAmount(new BigDecimal(amount.toString()));
                            }
                        }
                        entries.add(entryData);
                    });
                    // The list is empty only when the setting has no template entries, and such
                    // report data is not returned.
                    if (entries.size() > 0) {
                        reportData.setEntries(entries);
                    }

                    if (reportData.getEntries() != null && reportData.getEntries().size() > 0) {
                        result.add(reportData);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据组织编码获取可生成分录的组织ID，获取不到则报错
     *
     * @param orgNum 组织编码
     * @return 组织ID
     */
    private Long findOrgIdByNum(String orgNum) {
        // The context maps org numbers to a pair whose p1 is the org id to use. A missing pair, or
        // p1 of -1, means no org can take the entry, and generation of the template stops with an
        // error.
        Pair<Long, String> pair = ac.getSortedOrgByChangeType().get(orgNum);
        if (pair == null || pair.p1 == -1L) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到可生成分录的组织：%s", "AdjustRecordHelper_06", "fi-bcm-business", new Object[0]), orgNum));
        }
        return pair.p1;
    }

    /**
     * 保存分录信息
     *
     * @param reportDataList 内部交易分录数据
     */
    private int saveAdjustInfo(List<AdjustReportData> reportDataList) {
        // Nothing to save: returns 0 without opening a transaction or a number rule.
        if (reportDataList == null || reportDataList.size() == 0) {
            return 0;
        }
        List<DynamicObject> adjustLingMapping = new ArrayList<>(16); //关联映射表
        //根据模板分组
        Map<Long, List<AdjustReportData>> adjusts = new HashMap<>(16);
        reportDataList.forEach(e2 -> {
            adjusts.computeIfAbsent(e2.getTmplSetting().getId(), k -> new ArrayList<>(16)).add(e2);
        });

        // Collects every head built in this call so that they are numbered and saved together
        // below.
        AdjustBuilder<IAdjustHead> adjustBuilder = new AdjustBuilder<>(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), AdjustHeadDyn::new);
        adjusts.forEach((tmpSettingId, reportDatas) -> {
            if (!reportDatas.isEmpty()) {
                buildAdjust(adjustBuilder, reportDatas);
                //存在分录明细时才添加关联
                if (!CollectionUtils.isEmpty(adjustBuilder.getCurrent().getEntrys())) {
                    DynamicObject head = adjustBuilder.getCurrent().getData();
                    //添加分录设置关联
                    genLinkAdjustMapping(ac.getModelId(), reportDatas.get(0).getTmplSetting().getId(), LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType(), head, adjustLingMapping);
                    //添加内部交易数据关联
                    for (AdjustReportData reportData : reportDatas) {
                        // One link per report row. buildAdjust has already removed the report data
                        // whose groups failed, so only rows that made it into the head are linked.
                        genLinkAdjustMapping(ac.getModelId(), reportData.getReportRowId(), LinkAdjustMappingEnum.INTER_TRADE_EXTDATA.getBizType(), head, adjustLingMapping);
                    }
                }
            }
        });

        // p1 holds the head objects and p2 maps each head to its entry objects; the entry
        // collections are flattened into one array for saving.
        Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> adjustPair = adjustBuilder.buildDynamic();
        if (!adjustPair.p1.isEmpty()) {
            // Numbers are assigned before the transaction opens, so the heads already carry them
            // when they are saved.
            AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", new ArrayList<>(adjustPair.p1));
            // Ids of all heads. The list is extended below with ids of linkage heads and then
            // passed to doSysToMdd.
            List<Long> elimDynaPks = adjustPair.p1.stream().map(e2 -> e2.getLong("id")).collect(Collectors.toList());
            // Heads whose linkage create type is AUTOCREATEADJUST, which buildAdjustHeader sets
            // when the setting's linkage type is 1.
            List<Long> autoLinkElimDynaPks = adjustPair.p1.stream()
                    .filter(e2 -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e2.getString("linkcreatetype")))
                    .map(e2 -> e2.getLong("id")).collect(Collectors.toList());

            // Everything below runs in one transaction. Any Throwable marks it for rollback and is
            // rethrown as KDBizException, so heads, entries, links and linkage are stored together
            // or not at all.
            try (TXHandle tx = TX.required()) {
                try {
                    // 保存分录头
                    DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                    // Heads are saved first, then entries, then link rows. The link rows hold the
                    // head objects themselves, so they are saved after them.
                    SaveServiceHelper.save(elim.getDynamicObjectType(), adjustPair.p1.toArray(new Object[0]));
                    // 保存分录体
                    DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                    DynamicObject[] elimDatas = adjustPair.p2.values().stream().flatMap(e2 -> e2.stream()).toArray(DynamicObject[]::new);
                    // Entry sequence numbers are reset across all entries by the group-sequence
                    // rule before saving.
                    AdjustConvertUtil.batchResetSeq(Arrays.asList(elimDatas), true, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
                    SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDatas);
                    // 保存关联映射
                    DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
                    SaveServiceHelper.save(mapping.getDynamicObjectType(), adjustLingMapping.toArray(new Object[0]));

                    //在保存后建立联动分录关系，需要已保存的分录ID
                    if (autoLinkElimDynaPks.size() > 0) {
                        LinkageMappingService.newObject(autoLinkElimDynaPks, EntrySourceEnum.CHECKLINKAGECREATE)
                                .buildAutoElimLinkage();
                        List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",
                                new QFilter("linkagelinksource", "in", autoLinkElimDynaPks).toArray(), null, -1);
                        if (!CollectionUtils.isEmpty(linkIds)) {
                            for (Object linkId : linkIds) {
                                elimDynaPks.add(Long.valueOf(linkId.toString()));
                            }
                        }
                    }

                    // Every saved head and every linkage head is passed on inside the same
                    // transaction, so a failure here also rolls back the saves.
                    AdjustCheckServiceHelper.doSysToMdd(ac.getModelId(), ac.getScenarioId(), ac.getYearId(),
                            ac.getPeriodId(), elimDynaPks, true);
                } catch (Throwable t) {
                    tx.markRollback();
                    log.error("--AdjustRecordService.saveAdjustInfo--:\n" + ThrowableHelper.toString(t));
                    throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]);
                }
            }
        }
        // Returns the number of heads built; entry counts and linkage heads are not counted.
        return adjustPair.p1.size();
    }

    /**
     * 批量查询分录编码
     */
    public Map<String, String> batchQueryElimNumber(List<AdjustReportData> reportDataList) {
        // Keys are "<merge org number>&<setting id>", so report data of the same setting share one
        // key. For example, 5 report data from 2 settings give 2 keys and 2 numbers.
        Map<String, String> result = new HashMap<>(16);
        reportDataList.forEach(r -> result.put(ac.getMergeOrgNumber() + "&" + r.getTmplSetting().getId(), null));

        int nullSize = result.size();
        if (nullSize > 0) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
            dy.set("createtime", TimeServiceHelper.now());
            // Requests exactly as many numbers as distinct keys from the code rule of
            // bcm_intrreportentity; a null result or a wrong count is an error.
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_intrreportentity", dy, null, nullSize);
            if (number == null || number.length != nullSize) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[0]));
            }
            // Numbers are handed out in the HashMap's key iteration order, not in the order of the
            // report data.
            ArrayList<String> keys = Lists.newArrayList(result.keySet());
            for (int i = 0; i < nullSize; ++i) {
                result.put(keys.get(i), number[i]);
            }
        }
        return result;
    }

    /**
     * Dimensions written to the head as fixed page members; every other dimension of the model
     * becomes a spread dimension in buildAdjustHeader.
     */
    private Set<String> commonDims = Sets.newHashSet(new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM,
            PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.DATASORT_DIM});
    /**
     * Created on the first call to buildAdjust and reused for every later head built by this
     * instance.
     */
    private AdjustBalanceCheckService adjustBalanceCheckService;

    /**
     * 设置分录头信息
     *
     * @param reportData 分录数据
     * @param adjustHead 分录
     */
    private void buildAdjustHeader(AdjustReportData reportData, IAdjustHead adjustHead) {
        // All report data passed to one header share the same setting, so buildAdjust passes the
        // first one.
        AdjustTmplSetting tmplSetting = reportData.getTmplSetting();
        adjustHead.setStatus(RptAdjustStatusEnum.AUDIT);
        adjustHead.setName(reportData.getAdjname());
        adjustHead.set("audittrail", tmplSetting.getAudittrailId());
        adjustHead.setBalancetype(BalanceTypeEnum.BALANCE);
        // Linkage type 1 gives auto-created linkage, 0 gives manual linkage, and any other value
        // gives a plain entry. Only auto-created heads get linkage entries in saveAdjustInfo.
        if (tmplSetting.getLinkageType() == 1) {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.AUTOCREATEADJUST);
        } else if (tmplSetting.getLinkageType() == 0) {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.MANUALCREATEADJUST);
        } else {
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.COMMONADJUST);
        }
        adjustHead.setDescription(ResManager.loadKDString("抵销底稿生成", "AdjustRecordHelper_09", "fi-bcm-business", new Object[0]));
        adjustHead.setEntity(tmplSetting.getMergeOrgId());
        // The head's business type is derived from the number of the setting's process member.
        IDNumberTreeNode processMember = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(tmplSetting.getModelId()), tmplSetting.getProcessId());
        adjustHead.setBussnesstype(BusinessTypeEnum.searchByProcessNumber(processMember.getNumber()));
        adjustHead.set("journaltype", tmplSetting.getJournalType());
        adjustHead.set("checkstatus", "1");
        adjustHead.isMultiplecurrency(false);
        // The AUTO source type is what getAdjustInfo checks on the next run to decide whether this
        // head may be deleted and regenerated.
        adjustHead.setSourceType(ElimRptAdjSourceTypeEnum.AUTO);
        adjustHead.set("entrysource", "0");
        adjustHead.set("linkagelinksource", 0);
        adjustHead.set("templatecatalog", tmplSetting.getAdjustCatalogId());
        //固定维度值
        int seq = 0;
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.FY_DIM).getLong("id"), tmplSetting.getYearId(), seq++);
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.PERIOD_DIM).getLong("id"), tmplSetting.getPeriodId(), seq++);
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.SCENE_DIM).getLong("id"), ac.getScenarioId(), seq++);
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.PROCESS_DIM).getLong("id"), tmplSetting.getProcessId(), seq++);
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.CURRENCY_DIM).getLong("id"), tmplSetting.getCurrencyId(), seq++);

        //启用了数据类型才能放行
        if (ac.isSpptdatasort() && tmplSetting.getDatasortId() != 0) {
            adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.DATASORT_DIM).getLong("id"), tmplSetting.getDatasortId(), seq++);
        }
        //展开维度值
        int seqspread = 0;
        // The spread dimensions follow the iteration order of the context's dimension map,
        // numbered from 0.
        for (String dim : ac.getAllDims().keySet()) {
            if (!commonDims.contains(dim)) {
                adjustHead.addSpreadMemberDim(ac.getAllDims().get(dim).getLong("id"), seqspread++);
            }
        }
    }

    /**
     * 维护分录和内部交易报告数据之间关联表信息
     *
     * @param modelId       模型ID
     * @param linkId        链接ID
     * @param elimInfo      分录数据
     * @param AdjustLingMapping 关联表数据集
     */
    private void genLinkAdjustMapping(Long modelId, Long linkId, String bizType, DynamicObject elimInfo, List<DynamicObject> AdjustLingMapping) {
        // The elim field holds the head object itself, not an id, so the link row can be saved in
        // the same transaction as the head it points to.
        DynamicObject rowDataMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
        rowDataMapping.set("model", modelId);
        rowDataMapping.set("linkid", linkId);
        rowDataMapping.set("elim", elimInfo);
        rowDataMapping.set("biztype", bizType);
        AdjustLingMapping.add(rowDataMapping);
    }

    /**
     * 构建分录
     *
     * @param adjustBuilder     分录构建类
     * @param reportDatas       抵销明细数据
     */
    private void buildAdjust(AdjustBuilder<IAdjustHead> adjustBuilder, List<AdjustReportData> reportDatas) {
        //构建失败需要移除的明细数据
        List<AdjustReportData> needDeleteAdjustReportData = new ArrayList<>(16);

        //维度标识与维度编码的映射
        Map<String, String> dimNumbers = ac.getAllDims().values().stream()
                .collect(Collectors.toMap(k -> k.getBoolean("issysdimension") ? k.getString("number").toLowerCase() : k.getString("fieldmapped").toLowerCase(), v -> v.getString("number")));
        // The dimNumbers map built above keys system dimensions by their lowercased number and
        // custom ones by their lowercased mapped field, and maps each to the dimension number. A
        // sign such as "datasort" that the model lacks is not a key, so it is skipped later. One
        // head is opened per call, with its header taken from the first report data.
        adjustBuilder.newAdjustHead(adjustHead -> this.buildAdjustHeader(reportDatas.get(0), adjustHead));
        // 需要平衡的明细
        Map<String, Pair<AdjustReportData, AdjustReportData.Entry>> bnMap = new HashMap<>(16);
        // Each report data gets its own group, numbered in list order: G1, G2 and so on.
        AtomicInteger group = new AtomicInteger(1);
        for (AdjustReportData reportData : reportDatas) {
            // Restores the template order, which was lost when the entries were kept in a HashSet.
            reportData.getEntries().sort(Comparator.comparing(e -> e.getTmplSettingEntry().getSeq()));
            String groupNum = "G" + group.getAndIncrement();
            // The callback sets this to false when an entry fails validation; the loop checks it
            // before adding each further entry of the same group.
            AtomicBoolean addEntrySuccess = new AtomicBoolean(true);
            for (AdjustReportData.Entry entryData : reportData.getEntries()) {
                if (addEntrySuccess.get()) {
                    //记录每组第一个平衡数明细
                    if (entryData.getTmplSettingEntry().isBn()) {
                        // The Bn entry is recorded before the zero check below. Bn entries carry
                        // no amount yet, so they are skipped for now and added back when a group
                        // does not balance.
                        bnMap.putIfAbsent(groupNum, Pair.onePair(reportData, entryData));
                    }
                    // Entries with zero on both sides, including unfilled Bn entries, are not
                    // written.
                    if (entryData.getDebitAmount().compareTo(BigDecimal.ZERO) == 0 && entryData.getCreditAmount().compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // When filling or validation fails, every entry of this group is removed from
                    // the head and the report data is marked for removal, so a row is never saved
                    // half-built.
                    adjustBuilder.addEntry(groupNum, ((head, entry) -> {
                        //构建失败则移除整组明细
                        if (!buildAdjustEntry(head, entry, reportData, entryData, dimNumbers)) {
                            head.getEntrys().removeIf(e -> e.getGroupNum().equals(entry.getGroupNum()));
                            needDeleteAdjustReportData.add(reportData);
                            addEntrySuccess.set(false);
                        }
                    }));
                }
            }
        }
        if (adjustBalanceCheckService == null) {
            adjustBalanceCheckService = new AdjustBalanceCheckService(ac.getModelId());
        }
        Pair<DynamicObject, Collection<DynamicObject>> adjust = adjustBuilder.getCurrent().genDynamic();
        // For each group that does not balance, the group key finds that group's Bn entry. A group
        // with an imbalance but no Bn entry throws and aborts the template.
        adjustBalanceCheckService.computeIfNoBalance(BalanceTypeEnum.BALANCE, adjust.p1, adjust.p2, e -> {
            Pair<AdjustReportData, AdjustReportData.Entry> pair = bnMap.get(e.getGroupKey());
            if (Objects.nonNull(pair)) {
                AdjustReportData.Entry entry = pair.p2;
                AdjustReportData reportData1 = pair.p1;
                Long bnAccountId = getMemberIdBySign(reportData1, entry.getTmplSettingEntry(), "account", dimNumbers);
                // The balancing side depends on the Bn account's debit/credit direction, read from
                // the account member's drcrdirect property.
                boolean isDcBn = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById
                        (reportData1.getTmplSetting().getModelId(), "bcm_accountmembertree", bnAccountId).getProperty("drcrdirect"));
                // Worked example with a diffSum of 100: a Bn entry with only a credit formula gets
                // credit 100, and one with only a debit formula gets debit -100. When both
                // formulas are set, the credit side is used if the account's direction is
                // BORROW_PLUS_lOAN_MINUS, otherwise the debit side.
                BigDecimal diffSum = e.getDiffSum();
                if (isDcBn) {
                    if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getCredit())) {
                        entry.setCreditAmount(diffSum);
                    } else {
                        entry.setDebitAmount(diffSum.negate());
                    }
                } else {
                    if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getDebit())) {
                        entry.setDebitAmount(diffSum.negate());
                    } else {
                        entry.setCreditAmount(diffSum);
                    }
                }
                // The balancing entry is appended to the group of the last row of the unbalanced
                // group, so the group stays together.
                List<DynamicObject> rows = e.getRows();
                DynamicObject dy = rows.get(rows.size() - 1);
                String groupnum = dy.getString("groupnum");
                // On success the new entry's amounts are passed to resetAdjustDataMoneyRedirect.
                // On failure the whole group is removed and its report data dropped, as in the
                // first pass.
                adjustBuilder.addEntry(groupnum, (head, adjustData) -> {
                    //构建失败则移除整组明细
                    if (buildAdjustEntry(head, adjustData, reportData1, entry, dimNumbers)) {
                        adjustBalanceCheckService.resetAdjustDataMoneyRedirect(adjustData.genDynamic());
                    } else {
                        head.getEntrys().removeIf(en -> en.getGroupNum().equals(groupnum));
                        needDeleteAdjustReportData.add(reportData1);
                    }
                });
            } else {
                throw new KDBizException(ResManager.loadKDString("分录设置未配置平衡数。", "AdjustReportData_01", "fi-bcm-business", new Object[0]));
            }
        });
        // Removes the report data whose groups failed from the caller's list, which saveAdjustInfo
        // then uses to create the row links.
        reportDatas.removeAll(needDeleteAdjustReportData);
    }

    /**
     * Fills every dimension and both amounts of one entry from the report data and its template
     * entry, and then returns the result of checkAdjust. An unknown member makes getMemberIdBySign
     * throw instead of returning false, which aborts the template rather than just dropping the
     * group.
     */
    private boolean buildAdjustEntry(IAdjustHead head, IAdjustEntry entry, AdjustReportData reportData, AdjustReportData.Entry entryData, Map<String, String> dimNumbers) {
        AdjustTmplSetting.Entry tmplSettingEntry = entryData.getTmplSettingEntry();
        entry.setAudittrailId(getMemberIdBySign(reportData, tmplSettingEntry, "audittrail", dimNumbers));
        //根据分录设置取买方或卖方组织
        entry.setEntity(getOrgIdByDimType(PresetConstant.ENTITY_DIM, reportData, entryData));
        entry.setMerge(reportData.getTmplSetting().getMergeOrgId());
        //我方组织
        entry.setMyCompanyId(getOrgIdByDimType(PresetConstant.MYCOMPANY_DIM, reportData, entryData));
        //来往组织
        entry.setInternalCompanyId(getOrgIdByDimType(PresetConstant.INTERNALCOMPANY_DIM, reportData, entryData));
        entry.setAccountId(getMemberIdBySign(reportData, tmplSettingEntry, "account", dimNumbers));
        entry.setChangeTypeId(getMemberIdBySign(reportData, tmplSettingEntry, "changetype", dimNumbers));
        entry.setCurrencyId(reportData.getTmplSetting().getCurrencyId());
        entry.setMultigaapId(getMemberIdBySign(reportData, tmplSettingEntry, "multigaap", dimNumbers));

        entry.setDataSort(getMemberIdBySign(reportData, tmplSettingEntry, "datasort", dimNumbers));
        entry.setDim1(getMemberIdBySign(reportData, tmplSettingEntry, "dim1", dimNumbers));
        entry.setDim2(getMemberIdBySign(reportData, tmplSettingEntry, "dim2", dimNumbers));
        entry.setDim3(getMemberIdBySign(reportData, tmplSettingEntry, "dim3", dimNumbers));
        entry.setDim4(getMemberIdBySign(reportData, tmplSettingEntry, "dim4", dimNumbers));
        entry.setDim5(getMemberIdBySign(reportData, tmplSettingEntry, "dim5", dimNumbers));
        entry.setDim6(getMemberIdBySign(reportData, tmplSettingEntry, "dim6", dimNumbers));
        entry.setDescription(reportData.getTmplSetting().getName());
        entry.setEntrySource(EntrySourceEnum.CHECKAUTOCREATE);
        // The template entry's id and seq are stored on the entry, which links each entry to the
        // template line it came from.
        entry.set("checkrecordentry", tmplSettingEntry.getId());
        entry.set("dseq", tmplSettingEntry.getSeq());

        entry.setDebit(entryData.getDebitAmount());
        entry.setCredit(entryData.getCreditAmount());
        return checkAdjust(entry.genDynamic(), dimNumbers, reportData, tmplSettingEntry);
    }

    /**
     * Dimensions that checkAdjust validates; the audit trail and the org dimensions are not
     * checked here.
     */
    private final List<String> CHECK_DIM = Lists.newArrayList("account", "changetype", "datasort", "multigaap"
            , "dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

    /**
     * 通过分录明细设置个各个维度之间校验维度明细
     * 是否存储或者共享明细节点
     *
     * @param dyn                    分录明细
     * @param dimNumbers             维度信息
     * @param reportData             内部交易分录数据
     * @param tmplSettingEntry 分录模板明细
     * @return true-通过
     */
    private boolean checkAdjust(DynamicObject dyn, Map<String, String> dimNumbers, AdjustReportData reportData, AdjustTmplSetting.Entry tmplSettingEntry) {
        // For each checked dimension that the model has, the member id stored on the entry is
        // looked up. An account must exist, be a leaf, be marked as an offset account and have a
        // real storage type. Other dimensions must exist, be leaves and have a real storage type.
        // Any failure is logged and returns false, so the caller drops the group rather than
        // failing the run.
        String modelNum = MemberReader.findModelNumberById(ac.getModelId());
        for (String dimNum : CHECK_DIM) {
            if (dimNumbers.containsKey(dimNum)) {
                long memberId = dyn.getLong(dimNum);
                IDNumberTreeNode node = MemberReader.findMemberById(ac.getModelId(), MemberReader.getEntityNumberByDim(modelNum, dimNumbers.get(dimNum)), memberId);
                if ("account".equals(dimNum)) {
                    boolean isaccountoffset = node.getProperty("accountpart.isaccountoffset") != null && Boolean.parseBoolean(node.getProperty("accountpart.isaccountoffset").toString());
                    if (IDNumberTreeNode.NotFoundTreeNode == node || !node.isLeaf() || !isaccountoffset || !StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex())) {
                        log.error(String.format("分录明细被移除，科目不符合存储或者不共享的抵消明细节点，当前值：%s_%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s", node.getNumber(), node.getName(), node.isLeaf(), isaccountoffset, node.getStorageType(), reportData.getTmplSetting().getNumber(), reportData.getTmplSetting().getBusinessType(), tmplSettingEntry));
                        return false;
                    }
                } else {
                    if (IDNumberTreeNode.NotFoundTreeNode == node || !node.isLeaf() || !StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex())) {
                        log.error(String.format("分录明细被移除，%s不符合存储或者不共享的明细节点，当前值：%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s", dimNumbers.get(dimNum), node.getNumber(), node.getName(), node.isLeaf(), node.getStorageType(), reportData.getTmplSetting().getNumber(), reportData.getTmplSetting().getBusinessType(), tmplSettingEntry));
                        return false;
                    }
                }
            }
        }

        // 维度组织锁定校验
        if (checkLockEntry(dyn)) {
            return false;
        }

        return true;
    }


    /**
     * 获取维度对应的分录数据
     *
     * @param reportData    抵销明细数据
     * @param entrySetting 分录模板明细
     * @param sign         标识
     * @param dimNumbers   维度编码
     * @return 维度ID
     */
    private Long getMemberIdBySign(AdjustReportData reportData, AdjustTmplSetting.Entry entrySetting, String sign, Map<String, String> dimNumbers) {
        // 0 is returned at once when the model lacks the dimension, so an absent dimension is not
        // an error.
        Long id = 0L;
        if (!dimNumbers.containsKey(sign)) {
            return id;
        }
        // 参照取值
        Map<String, Object> data = reportData.getRow().getData();
        String modelNumber = MemberReader.findModelNumberById(ac.getModelId());
        String dimNumber = dimNumbers.get(sign);

        // 科目
        if ("account".equals(sign)) {
            String accountNum = entrySetting.getAccountNum();
            // Each branch below uses the same three rules. A linked type means the template's
            // number names a row column, and that column's value is looked up as a member number.
            // The text "$Cur" means the report data's own value for the dimension is used.
            // Anything else uses the template's fixed member id. For example, "$Cur" with an
            // Account value of "1122" gives the id of member 1122.
            if (entrySetting.isLinkDim(entrySetting.getAccountType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(accountNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(accountNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getAccount()).getId() : entrySetting.getAccount();
            }
        } else if ("audittrail".equals(sign)) {
            String atNum = entrySetting.getAudittrailNum();
            if (entrySetting.isLinkDim(entrySetting.getAudittrailType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(atNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(atNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getAudittrail()).getId() : entrySetting.getAudittrail();
            }
        } else if ("dim1".equals(sign)) {
            String dim1Num = entrySetting.getDim1Num();
            if (entrySetting.isLinkDim(entrySetting.getDim1Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim1Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim1Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim1()).getId() : entrySetting.getDim1();
            }
        } else if ("dim2".equals(sign)) {
            String dim2Num = entrySetting.getDim2Num();
            if (entrySetting.isLinkDim(entrySetting.getDim2Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim2Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim2Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim2()).getId() : entrySetting.getDim2();
            }
        } else if ("dim3".equals(sign)) {
            String dim3Num = entrySetting.getDim3Num();
            if (entrySetting.isLinkDim(entrySetting.getDim3Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim3Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim3Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim3()).getId() : entrySetting.getDim3();
            }
        } else if ("dim4".equals(sign)) {
            String dim4Num = entrySetting.getDim4Num();
            if (entrySetting.isLinkDim(entrySetting.getDim4Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim4Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim4Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim4()).getId() : entrySetting.getDim4();
            }
        } else if ("dim5".equals(sign)) {
            String dim5Num = entrySetting.getDim5Num();
            if (entrySetting.isLinkDim(entrySetting.getDim5Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim5Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim5Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim5()).getId() : entrySetting.getDim5();
            }
        } else if ("dim6".equals(sign)) {
            String dim6Num = entrySetting.getDim6Num();
            if (entrySetting.isLinkDim(entrySetting.getDim6Type())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dim6Num, "").toString()).getId();
            } else {
                id = "$Cur".equals(dim6Num) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDim6()).getId() : entrySetting.getDim6();
            }
        } else if ("datasort".equals(sign)) {
            String dsNum = entrySetting.getDatasortNum();
            if (entrySetting.isLinkDim(entrySetting.getDatasortType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(dsNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(dsNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getDatasort()).getId() : entrySetting.getDatasort();
            }
        } else if ("multigaap".equals(sign)) {
            String mtNum = entrySetting.getMultigaapNum();
            if (entrySetting.isLinkDim(entrySetting.getMultigaapType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(mtNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(mtNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getMultigaap()).getId() : entrySetting.getMultigaap();
            }
        } else if ("changetype".equals(sign)) {
            String cgNum = entrySetting.getChangetypeNum();
            if (entrySetting.isLinkDim(entrySetting.getChangetypeType())) {
                id = MemberReader.findMemberByNumber(modelNumber, dimNumber, data.getOrDefault(cgNum, "").toString()).getId();
            } else {
                id = "$Cur".equals(cgNum) ? MemberReader.findMemberByNumber(modelNumber, dimNumber, reportData.getChangetype()).getId() : entrySetting.getChangetype();
            }
        }
        // A result of 0 or -1 means no member was found; a fixed template id of 0 also fails here.
        // The error names the setting number, the entry's seq and the dimension number.
        if ((id == null || id == 0L || id == -1L) && dimNumbers.containsKey(sign)) {
            throw new KDBizException(String.format(ResManager.loadKDString("分录设置[%1$s]第%2$s行[%3$s]维度未找到符合条件的具体成员。", "AdjustRecordService_5", "fi-bcm-business", new Object[0]), reportData.getTmplSetting().getNumber(), entrySetting.getSeq(), dimNumber));
        }
        if (id == null) {
            id = 0L;
        }
        return id;
    }

    /**
     * 获取组织维度ID
     *
     * @param dimType     维度类型
     * @param reportData  抵销明细数据
     * @param entryData   内部交易明细数据
     * @return 组织ID
     */
    private Long getOrgIdByDimType(String dimType, AdjustReportData reportData, AdjustReportData.Entry entryData) {
        // Entity type "1" takes the buyer org id, and any other value takes the seller's.
        if (PresetConstant.ENTITY_DIM.equals(dimType)) {
            //1-买方组织，其他-卖方组织
            String entityType = entryData.getTmplSettingEntry().getEntity();
            return "1".equals(entityType) ? reportData.getBuyerOrgId() : reportData.getSalerOrgId();
        } else if (PresetConstant.MYCOMPANY_DIM.equals(dimType)) {
            //没有我方组织维度 不用取
            if (ac.isExistsMyCompanyDim()) {
                String myCompanyType = entryData.getTmplSettingEntry().getMycompany();
                //3-“MCNone”，1-买方组织，其他-卖方组织
                String myCompanyNum = "3".equals(myCompanyType) ? "MCNone" : ("1".equals(myCompanyType) ? reportData.getBuyerOrgNumber() : reportData.getSalerOrgNumber());
                IDNumberTreeNode mycompany = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), DimTypesEnum.MYCOMPANY.getNumber(),
                        myCompanyNum);
                if (mycompany.getId() == -1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("我方组织维度未找到成员：%s", "AdjustRecordHelper_07", "fi-bcm-business", new Object[0]), myCompanyNum));
                }
                return mycompany.getId();
            } else {
                return 0L;
            }
        } else if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimType)) {
            //1-买方组织，2-卖方组织，其他-“ICNone”
            String icCompanyType = entryData.getTmplSettingEntry().getOpcompany();
            // Type "1" gives the buyer's number, "2" the seller's, and anything else "ICNone". An
            // id of -1 throws an error naming the number.
            String myCompanyNum = "1".equals(icCompanyType) ? reportData.getBuyerOrgNumber() : ("2".equals(icCompanyType) ? reportData.getSalerOrgNumber() : "ICNone");
            IDNumberTreeNode icMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), DimTypesEnum.INTERCOMPANY.getNumber(),
                    myCompanyNum);
            if (icMember.getId() == -1) {
                throw new KDBizException(String.format(ResManager.loadKDString("往来组织维度未找到成员：%s", "AdjustRecordHelper_08", "fi-bcm-business", new Object[0]), myCompanyNum));
            }
            return icMember.getId();
        } else {
            // Any other dimension type gets 0.
            return 0L;
        }
    }


    /**
     * 构建公共维度
     *
     * @param objType 类型
     * @param dimid   维度ID
     * @param membid  成员ID
     * @param seq     序号
     * @return 公共维度
     */
    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        // Builds a common-dimension row holding the dimension id, member id and sequence.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * 构建展开维度
     *
     * @param objType 类型
     * @param dimid   维度ID
     * @param membid  成员ID
     * @param seq     序号
     * @return 展开维度
     */
    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        // Builds a spread-dimension row holding the dimension id, member id and sequence.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }


    /**
     * Runs before the context is initialized and only reads its ids. Each failed check throws a
     * KDBizException, which generateAdjustInfo turns into code "-1".
     */
    private void checkOrgPeriodOpen(String orgNum) {
        // Model parameter CM012 switches the period checks on; when it is off, only the submission
        // check below applies.
        boolean periodManage = ConfigServiceHelper.getBoolParam(ac.getModelId(), "CM012");
        if (periodManage) {
            // p1 tells whether the data period is open and p2 whether the adjustment period is
            // open; each closed one has its own error.
            Pair<Boolean, Boolean> periodStatusPair = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(ac.getModelId(),
                    orgNum, ac.getScenarioId(), ac.getYearId(), ac.getPeriodId());
            if (!periodStatusPair.p1) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。", "AdjustRecordService_2", "fi-bcm-business", new Object[0]), orgNum));
            }
            if (!periodStatusPair.p2) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织“%s”没有开启调整分录期间，操作失败。", "AdjustRecordService_3", "fi-bcm-business", new Object[0]), orgNum));
            }
        }
        //判断该组织对应的默认币别流程是否已提交
        if (AllInOneUtils.isSubmitted(ac.getModelId(), orgNum, ac.getScenarioId(), ac.getYearId(), ac.getPeriodId())) {
            // A submitted default-currency process blocks generation for this org, scenario, year
            // and period, even when the period checks are off.
            throw new KDBizException(String.format(ResManager.loadKDString("合并组织“%s”对应的智能合并默认币流程已提交，操作失败。", "AdjustRecordService_4", "fi-bcm-business", new Object[0]), orgNum));
        }
    }

}
