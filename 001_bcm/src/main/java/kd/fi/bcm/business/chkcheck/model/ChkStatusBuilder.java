/*
 * Derives and stores check pass/fail status records in bcm_status for one org, scenario, year and
 * period taken from an ICalContext, keyed by template, process and cslscheme id, plus org-level
 * rows with template 0. One path collects results while formulas are evaluated: the one-argument
 * constructor sets up collection, collectStatus fills an in-memory table, and getStatusObj turns
 * that table into unsaved status objects while deleting the rows they replace. The other path,
 * save or syncStatus, takes a distributed lock and rebuilds status from stored check reports and
 * formula settings. It sorts templates into unpassed, passed or no-formula, deletes and saves
 * status rows in one transaction, and then updates the merge check status. Both paths share ctx,
 * the currency ids ecId and pcId, and the process id sets erptIds and rptIds.
 */
package kd.fi.bcm.business.chkcheck.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class ChkStatusBuilder {
    private ICalContext ctx;
    /**
     * Maps template id to a table of process number (row) by audit-trail number (column) to a pass
     * flag. Only the one-argument constructor creates it and only collectStatus fills it, always
     * under the column "ATTotal".
     */
    private Map<Long, Table<String, String, Boolean>> status;
    /**
     * True only when the builder is made through the one-argument constructor; otherwise
     * collectStatus returns at once.
     */
    private boolean needCollect;
    /**
     * Currency member ids for the context's "ecCurrency" and "pcCurrency" numbers. getStatus picks
     * one of them when the context has no currency, and sync filters on both.
     */
    private long ecId;
    private long pcId;
    /**
     * Process member ids for the numbers in ParamConstant.ERptProcess and
     * ParamConstant.RptProcess. getStatus uses erptIds to choose ecId, and updateMergeChkStatus
     * tests both sets.
     */
    private Set<Long> erptIds = new HashSet<>(3);
    private Set<Long> rptIds = new HashSet<>(3);
    /**
     * Unpassed check reports of the context's org, period, year, model and scenario, loaded once
     * so collectStatus can mark templates failed by formulas that were not run this time.
     */
    private List<DynamicObject> oldChkReports;

    private final static Log LOG = LogFactory.getLog(ChkStatusBuilder.class);

    /**
     * Prepares only what sync and updateMergeChkStatus need, and only when syncStatus is true;
     * each configured process number is looked up in the model through MemberReader.
     */
    public ChkStatusBuilder(ICalContext ctx, boolean syncStatus) {
        if (syncStatus) {
            this.ctx = ctx;
            String modelNum = MemberReader.findModelNumberById(ctx.getModelId());
            this.ecId = MemberReader.findCurrencyMemberByNum(modelNum, (String) ctx.getProperty("ecCurrency")).getId();
            this.pcId = MemberReader.findCurrencyMemberByNum(modelNum, (String) ctx.getProperty("pcCurrency")).getId();
            ParamConstant.ERptProcess.forEach(process -> this.erptIds.add(MemberReader.findProcessMemberByNum(modelNum, process).getId()));
            ParamConstant.RptProcess.forEach(process -> this.rptIds.add(MemberReader.findProcessMemberByNum(modelNum, process).getId()));
        }
    }

    /**
     * Sets up collection. Unlike the other constructor, process ids come only from the context's
     * number-to-id map, and numbers missing from that map are skipped.
     */
    public ChkStatusBuilder(ICalContext ctx) {
        this.ctx = ctx;
        this.status = new HashMap<>();
        this.needCollect = true;
        this.ecId = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()), (String) ctx.getProperty("ecCurrency")).getId();
        this.pcId = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()), (String) ctx.getProperty("pcCurrency")).getId();
        Map<String, Long> bpNumber2Id = ctx.getBpNumber2Id();
        ParamConstant.ERptProcess.forEach(d -> {
            if (bpNumber2Id.containsKey(d)) {
                this.erptIds.add(bpNumber2Id.get(d));
            }
        });
        ParamConstant.RptProcess.forEach(d -> {
            if (bpNumber2Id.containsKey(d)) {
                this.rptIds.add(bpNumber2Id.get(d));
            }
        });
        // Keeps only reports whose result type is UNPASS, so collectStatus can treat the mere
        // presence of a matching report as a failure.
        this.oldChkReports = QueryServiceHelper.query("bcm_chkreport", "chkformula.id,chkformula.multitemplate.fbasedataid.id," +
                "chkformula.status,process.number", new QFilter[]{
                new QFilter("org", QCP.equals, ctx.getOrgId()),
                new QFilter("period", QCP.equals, ctx.getPeriodId()),
                new QFilter("year", QCP.equals, ctx.getYearId()),
                new QFilter("model", QCP.equals, ctx.getModelId()),
                new QFilter("scenario", QCP.equals, ctx.getScenarioId()),
                new QFilter("chkresulttype", QCP.equals, String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))});
    }

    public boolean isNeedCollect() {
        return this.needCollect;
    }

    /**
     * Records one formula result under process bp for every template linked to the formula.
     * Process numbers outside ERptProcess and RptProcess are ignored, and a formula id that
     * loadSingleFromCache does not find records nothing.
     */
    public void collectStatus(long chkFormulaId, String bp, boolean pass) {
        if (!this.isNeedCollect()) {
            return;
        }
        if (!ParamConstant.ERptProcess.contains(bp) && !ParamConstant.RptProcess.contains(bp)) {
            return;
        }
        // Collected cells use one audit-trail column, so results of different audit trails under
        // one process fold into a single flag.
        String at = "ATTotal";

        DynamicObject chkFormulaDy = BusinessDataServiceHelper.loadSingleFromCache(chkFormulaId, "bcm_chkformulasetting");
        if (chkFormulaDy != null) {
            // 关联模板
            List<DynamicObject> nominateList = chkFormulaDy.getDynamicObjectCollection("multitemplate");
            // Keys of this map are the ids of the formulas handled in the current run.
            Map<Long, List<String>> formulaId2Process = ctx.getProperty("report_process");
            for (DynamicObject multitemplate : nominateList) {
                long tmpId = multitemplate.getLong("fbasedataid.id");
                if (!this.status.containsKey(tmpId)) {
                    Table<String, String, Boolean> table = HashBasedTable.create();
                    this.status.put(tmpId, table);
                }

                // 防止:在同一个环节两个at: 有一个不过了, 则总的就不过了
                if (this.status.get(tmpId).get(bp, at) != null && !this.status.get(tmpId).get(bp, at)) {
                    continue;
                }

                try {
                    this.status.get(tmpId).put(bp, at, pass);
                    // 存在本次未处理公式的未通过报告时，这里为不通过
                    for (DynamicObject report : oldChkReports) {
                        if (report.getLong("chkformula.multitemplate.fbasedataid.id") == tmpId
                                && !formulaId2Process.containsKey(report.getLong("chkformula.id"))
                                && bp.equals(report.getString("process.number"))
                                && CHKFormulaStatusEnum.enable.getIndex().equals(report.getString("chkformula.status"))
                        ) {
                            this.status.get(tmpId).put(bp, at, false);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LOG.error(String.format("collectStatus error!formula:[%s]", chkFormulaDy.get("number")), e);
                }
            }
        }
    }

    /**
     * Deletes the old rows as a side effect before returning, so calling this without saving the
     * returned objects leaves those rows removed.
     */
    public List<DynamicObject> getStatusObj() {
        return this.getCollectStatusAndDeleteOld();
    }

    /**
     * Builds one unsaved status per collected template, process and audit-trail cell. It deletes
     * old bcm_status rows with the same key in the same model, org, scenario, year, period,
     * process set and cslscheme.
     */
    private List<DynamicObject> getCollectStatusAndDeleteOld() {
        boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(this.ctx.getCubeNumber());
        QFilter qf = QFilter.of("model=? and org=? and scenario=? and year=? and period=?", this.ctx.getModelId(),
                this.ctx.getOrgId(),
                this.ctx.getScenarioId(),
                this.ctx.getYearId(),
                this.ctx.getPeriodId());


        Set<Long> processIds = new HashSet<>(10);
        Map<Long, List<String>> formulaId2Process = ctx.getProperty("report_process");
        Map<String, Long> bp_Number2Id = ctx.getBpNumber2Id();
        // With a non-empty process list (batch mode) it uses the context's "processIds"; otherwise
        // it uses the ids of the processes named in the report_process values. If that yields
        // nothing, both sources are merged as a fallback.
        if (isNeedBatchDealProcess()) {
            processIds.addAll(ctx.getProperty("processIds"));
        } else {
            formulaId2Process.forEach((key1, value) -> value.forEach(v -> {
                if (bp_Number2Id.containsKey(v)) {
                    processIds.add(bp_Number2Id.get(v));
                }
            }));
        }
        if (processIds.isEmpty()) {
            processIds.addAll(ctx.getProperty("processIds"));
            ctx.getProcessList().forEach(p -> {
                if (bp_Number2Id.containsKey(p)) {
                    processIds.add(bp_Number2Id.get(p));
                }
            });
        }
        qf.and(new QFilter("process", QCP.in, processIds));
        // 只删除当前统计口径下的
        qf.and(new QFilter("cslscheme", QCP.in, Arrays.asList(((Long) this.ctx.getProperty("cslSchemeId")), 0L)));
        DynamicObjectCollection old = QueryServiceHelper.query("bcm_status", "id,tmp.id,process.id,audittrail.id,checkedstatus,modifier,modifytime,process.storagetype", new QFilter[]{qf});

        HashMultimap<String, Long> oldMap = HashMultimap.create();
        for (DynamicObject obj : old) {
            // The key is the template id, process id and audit-trail id concatenated as text with
            // no separator; generateKey and the literal key further down must build it the same
            // way. The multimap keeps every row id that shares one key.
            String key = obj.getString("tmp.id") + obj.getString("process.id") + obj.getString("audittrail.id");
            oldMap.put(key, obj.getLong("id"));
        }


        List<DynamicObject> list = new ArrayList<>();

        // Resolves process and audit-trail numbers to ids by number. Processes with the SHARE
        // storage type are excluded, and the audit-trail filter is added only when the cube has
        // that dimension.
        MemberMsgCache members = new MemberMsgCache(this.ctx.getModelId());
        members.setCustomKey("number");
        members.setSelectfiled(DimTypesEnum.PROCESS.getNumber(), "id,number");
        members.setSelectfiled(DimTypesEnum.AUDITTRIAL.getNumber(), "id,number");
        Set<String> bps = new HashSet<>();
        Set<String> ats = new HashSet<>();
        for (Table<String, String, Boolean> ta : this.status.values()) {
            bps.addAll(ta.rowKeySet());
            // Drops empty audit-trail numbers before they become a filter value.
            ats.addAll((Collection<? extends String>) ta.columnKeySet().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
        }
        members.addCustomFilter(DimTypesEnum.PROCESS.getNumber(), new QFilter("number", "in", bps).and("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index));
        if (existAuditTrail) {
            members.addCustomFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new QFilter("number", "in", ats));
        }

        Set<Long> deleteSet = new HashSet<>();
        for (Map.Entry<Long, Table<String, String, Boolean>> ts : this.status.entrySet()) {
            for (String bp : ts.getValue().rowKeySet()) {
                for (String at : ts.getValue().row(bp).keySet()) {
                    // Turns the process number from the table into its id through the member
                    // cache.
                    long bpid = (Long) members.getMsg(DimTypesEnum.PROCESS.getNumber(), bp, "id");
                    DynamicObject obj = getStatus(ts.getKey(), bpid, ts.getValue().get(bp, at));
                    list.add(obj);
                    // In batch mode, a new status for a process in processIds deletes the
                    // template's old rows under every process in that set. For example, with
                    // processIds {A, B} and a new row for template T at A, the old rows of T at A
                    // and at B are both removed, and the single-key path below is skipped.
                    if (isNeedBatchDealProcess() && processIds.contains(bpid)) {
                        processIds.forEach(id -> {
                            String key = generateKey(obj, id);
                            if (oldMap.get(key) != null) {
                                deleteSet.addAll(oldMap.get(key));
                            }
                        });

                        continue;
                    }
                    String key = generateKey(obj, obj.getLong("process"));
                    if (oldMap.get(key) != null) {
                        deleteSet.addAll(oldMap.get(key));
                    }
                }
            }
        }
        // When nothing was collected, each context template that has an old row with audit trail 0
        // under a process in processIds gets a new passed status, and its old rows are deleted,
        // which resets it to pass.
        if (status.isEmpty()) {
            Set<Long> tmpIds = ctx.getProperty("tmpIds");
            if (tmpIds != null) {
                tmpIds.forEach(tmpId -> {
                    processIds.forEach(p -> {
                        String key = String.valueOf(tmpId) + p + "0";
                        if (oldMap.get(key) != null) {
                            DynamicObject obj = getStatus(tmpId, p, true);
                            list.add(obj);
                            deleteSet.addAll(oldMap.get(key));
                        }
                    });
                });
            }
        }

        // The delete runs here, immediately and before the caller saves the returned list.
        DeleteServiceHelper.delete("bcm_status", new QFilter[]{new QFilter("id", QCP.in, deleteSet)});
        return list;
    }

    /**
     * Mirrors the old-row key built from query fields, using the new object's template and
     * audittrail values with the given process id.
     */
    private String generateKey(DynamicObject status, long bpId) {
        return status.getString("tmp") + bpId + status.getString("audittrail");
    }

    /**
     * Batch mode means the context carries a non-empty process list.
     */
    private boolean isNeedBatchDealProcess() {
        return !CollectionUtils.isEmpty(ctx.getProcessList());
    }

    /**
     * Creates an unsaved bcm_status object for the context's model, org, scenario, year and
     * period, with audit trail 0 and the context's cslscheme; callers override org or cslscheme
     * where needed.
     */
    private DynamicObject getStatus(long tmpId, long bpid, boolean pass) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_status");
        obj.set("model", this.ctx.getModelId());
        obj.set("tmp", tmpId);
        obj.set("org", this.ctx.getOrgId());
        obj.set("scenario", this.ctx.getScenarioId());
        obj.set("year", this.ctx.getYearId());
        obj.set("period", this.ctx.getPeriodId());

        long ccyId;
        // For example, with no context currency and bpid in erptIds the row gets ecId; any other
        // process gets pcId.
        if (this.ctx.getCurrencyId() == null) {
            // 未指定币种时按环节取币种
            ccyId = this.erptIds.contains(bpid) ? ecId : pcId;
        } else {
            ccyId = this.ctx.getCurrencyId();
        }

        obj.set("currency", ccyId);
        obj.set("process", bpid);
        obj.set("isnewgenerate", ChkStatusGenEnum.NEW.getGenerateType());
        obj.set("cslscheme", this.ctx.getProperty("cslSchemeId"));
        if (pass) {
            obj.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
            obj.set("chkresult", ChkStatusEnum.PASS.getStatus());
        } else {
            obj.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
            obj.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
        }
        // A true "noFormula" property replaces only chkresult; checkedstatus keeps its pass or
        // unpass value.
        if (this.ctx.getProperty("noFormula") != null && (boolean) this.ctx.getProperty("noFormula")) {
            obj.set("chkresult", ChkStatusEnum.NOFORMULA.getStatus());
        }
        obj.set("audittrail", 0);
        CommonSqlMsgUtil.modifi(obj);
        return obj;
    }


    /**
     * Discards the per-template result map that syncStatus returns.
     */
    public void save(boolean isSync) {
        syncStatus(isSync);
    }

    /**
     * The model parameter "isChkStatusSyncUpdate" decides whether the rebuild runs in the calling
     * thread.
     */
    public void save() {
        save(ConfigServiceHelper.getBoolParam(this.ctx.getModelId(), "isChkStatusSyncUpdate"));
    }

    /**
     * When isSync is true, returns the map from run, keyed by template id text. Otherwise it hands
     * run to ThreadPoolService.runInSyncThread and returns an empty map, so the caller never sees
     * that result.
     */
    public Map<String, Pair<Integer, Integer>> syncStatus(boolean isSync) {
        if (isSync) {
            return run();
        } else {
            ThreadPoolService.runInSyncThread(this::run);
        }
        return new HashMap<>();
    }

    /**
     * Rebuilds all template-level and org-level status rows for the context from stored check
     * reports and returns per-template results for the templates and processes handled now. It
     * runs under the lock taken in run.
     */
    private Map<String, Pair<Integer, Integer>> sync() {
        // 同步状态
        boolean isMerge = this.ctx.getProperty("chksourcetype") == ChkSourceEnum.MERGE;
        // 仅保存失败核对结果
        boolean isOnlySaveFailChk = ConfigServiceHelper.getGlobalBoolParam("isOnlySaveFailChk");
        // 合并时取已跑过的环节，否则取合并环节
        List<String> mergeProcess = (!isMerge || CollectionUtils.isEqualCollection(this.ctx.getProcessList(), ParamConstant.MergeEcProcess)) ? ParamConstant.MergeProcess : this.ctx.getProcessList();
        Map<String, Long> bpNumber2Id = new HashMap<>(mergeProcess.size());
        List<Long> erptAndRptProcessIds = new ArrayList<>(ParamConstant.ERptProcess.size() + ParamConstant.RptProcess.size());
        List<Long> mergeStatusProcessIds = new ArrayList<>(ParamConstant.MERGE_STATUS_PROCESS.size());
        String modelNum = this.ctx.getCubeNumber();
        // Each chosen process number is resolved in the cube. The ids are split into ERpt/Rpt
        // ones, which drive template rows, and MERGE_STATUS_PROCESS ones, which seed org-level
        // rows.
        mergeProcess.forEach(p -> {
            Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
            bpNumber2Id.put(p, id);
            if (ParamConstant.ERptProcess.contains(p) || ParamConstant.RptProcess.contains(p)) {
                erptAndRptProcessIds.add(id);
            }
            if (ParamConstant.MERGE_STATUS_PROCESS.contains(p)) {
                mergeStatusProcessIds.add(id);
            }
        });

        // Covers rows of both the context org and the org from getRealOrgId; the currency is
        // either the context's own or one of ecId and pcId.
        QFilter commonFilter = new QFilter("scenario", QCP.equals, this.ctx.getScenarioId())
                .and("year", QCP.equals, this.ctx.getYearId())
                .and("period", QCP.equals, this.ctx.getPeriodId())
                .and("org", QCP.in, Arrays.asList(this.ctx.getOrgId(), ChkCheckServiceHelper.getRealOrgId(this.ctx)));

        if (this.ctx.getCurrencyId() != null) {
            commonFilter.and("currency", QCP.equals, this.ctx.getCurrencyId());
        } else {
            commonFilter.and("currency", QCP.in, Arrays.asList(ecId, pcId));
        }

        // The delete filter covers template rows of all chosen processes, while the load filter
        // reads old template rows only for ERpt/Rpt processes.
        QFilter tempStsDeleteFilter = (new QFilter("process", QCP.in, bpNumber2Id.values())).and("tmp", QCP.not_equals, 0L);
        QFilter templateFilter = new QFilter("process", QCP.in, erptAndRptProcessIds).and("tmp", QCP.not_equals, 0L);

        DynamicObjectCollection chkStatus = QueryServiceHelper.query("bcm_status", "id,process", new QFilter[]{commonFilter, templateFilter});
        List<Long> pkIds = chkStatus.stream().map(status -> status.getLong("id")).collect(Collectors.toList());
        DynamicObject[] templateOldChkStatus = BusinessDataServiceHelper.load(pkIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_status").getDynamicObjectType());
        // Old rows grouped by template id feed compensateOldProcess4Sts for templates without
        // formulas.
        Map<Long, List<DynamicObject>> tmpId2ChkStatus = Arrays.stream(templateOldChkStatus).collect(Collectors.groupingBy(d -> d.getLong("tmp.id")));

        Set<Long> checkedTemplateId;
        // 合并或智能调度时，取组织分配的模板
        if (isMerge || this.ctx.getProperty("chksourcetype") == ChkSourceEnum.INTELLIGENT_SCHEDULE) {
            Set<Long> disTemplateIds = TemplateDistributionOrgUtil.getDisTemplateByOrg(ctx.getModelId(), ctx.getOrgId());
            QFilter modelFilter = new QFilter("model", QCP.equals, this.ctx.getModelId());
            Set<String> disTemplateNums = QueryServiceHelper.query("bcm_templateentity", "number", new QFilter[]{modelFilter, new QFilter("id", QCP.in, disTemplateIds)}).stream().map(d -> d.getString("number"))
                    .collect(Collectors.toSet());
            checkedTemplateId = QueryServiceHelper.query("bcm_templateentity", "id",
                            new QFilter[]{modelFilter, new QFilter("number", QCP.in, disTemplateNums), new QFilter("versionnumber", QCP.equals, 1)}).stream()
                    .map(d -> d.getLong("id")).collect(Collectors.toSet());
        } else {
            checkedTemplateId = new HashSet<>(templateOldChkStatus.length);
            for (DynamicObject dy : templateOldChkStatus) {
                checkedTemplateId.add(dy.getLong("tmp.id"));
            }
        }

        QFilter mergeProcessFilter = new QFilter("process", QCP.in, bpNumber2Id.values());
        // Only reports of enabled formulas count. The ERpt/Rpt subset below decides template
        // status, while the full list also decides org-level status.
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "chkformula.id,process.id,currency.id,chkresulttype", new QFilter[]{
                commonFilter,
                mergeProcessFilter,
                new QFilter("chkformula.status", QCP.equals, CHKFormulaStatusEnum.enable.getIndex())});

        List<DynamicObject> erptAndRptChkReports = chkReports.stream().filter(report -> erptAndRptProcessIds.contains(report.getLong("process.id"))).collect(Collectors.toList());

        Map<Long, Set<Long>> chkSetting2BPIds = new HashMap<>();
        // Maps formula id to the process ids where the formula produced a report; entries added
        // later from member ranges never replace these.
        erptAndRptChkReports.forEach(dy1 -> chkSetting2BPIds.computeIfAbsent(dy1.getLong("chkformula.id"), k -> new HashSet<>()).add(dy1.getLong("process.id")));
        Set<Long> templateIds = ctx.getProperty("tmpIds");

        Set<Long> orgCslSchemeIds = new HashSet<>();
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(this.ctx.getCubeNumber(), this.ctx.getOrg());
        // Collects the entity's own cslscheme and those of all its share nodes; templates whose
        // formula has cslscheme 0 receive all of them.
        orgCslSchemeIds.add(entityNode.getProperty("cslscheme.id"));
        entityNode.getShareNodes().forEach(node -> orgCslSchemeIds.add(node.getProperty("cslscheme.id")));

        Map<Long, TemplateStatusVO> noFormulaTemplate2Status = new HashMap<>();
        List<DynamicObject> unPassedTemplate = new ArrayList<>();
        List<DynamicObject> passedTemplate = new ArrayList<>();
        List<DynamicObject> noFormulaTemplateNew = new ArrayList<>();

        // 只保存失败的核对结果
        Set<Long> settingIds = new HashSet<>(chkSetting2BPIds.keySet());
        // When only failures are saved, passes leave no reports, so every enabled formula that
        // passes doFilter is also considered.
        if (isOnlySaveFailChk) {
            // 加载全部启用的核对公式
            List<Long> allSettingIds = ChkCheckServiceHelper.getAllFormulaIdsByCTX(this.ctx, CHKFormulaStatusEnum.enable.getIndex(), false);
            List<DynamicObject> allSetting = ChkCheckServiceHelper.doFilter(ctx, BusinessDataServiceHelper.load(allSettingIds.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType()));
            settingIds.addAll(allSetting.stream().map(f -> f.getLong("id")).collect(Collectors.toSet()));
        }
        // Each row gives one template id and one cslscheme id of an enabled formula that has a
        // template.
        DynamicObjectCollection queryAllSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid.id,mulcslscheme.fbasedataid.id",
                new QFBuilder("id", QCP.in, settingIds).and("status", QCP.equals, CHKFormulaStatusEnum.enable.getIndex())
                        .and("multitemplate.fbasedataid.id", QCP.not_equals, null).toArray());

        List<DynamicObject> loadAllSetting = Arrays.asList(BusinessDataServiceHelper.load(settingIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType()));

        Set<Long> isNotNoFormulaTemps = new HashSet<>(10);
        Long BpDimId = MemberReader.getDimensionIdByNum(ctx.getModelId(), DimTypesEnum.PROCESS.getNumber());

        // Formulas whose member range fixes process members, cut to the context processIds when
        // set, mark their templates in isNotNoFormulaTemps, which keeps those templates out of
        // no-formula status. The fixed processes become the formula's processes only when it had
        // no report.
        loadAllSetting.forEach(f -> {
            if (CollectionUtils.isNotEmpty(f.getDynamicObjectCollection("multitemplate"))) {
                DynamicObjectCollection memberRange = f.getDynamicObjectCollection("memberrange");
                Set<Long> fixBPs = memberRange.stream().filter(m -> m.getLong("dimension.id") == BpDimId).map(m -> m.getLong("memberid")).collect(Collectors.toSet());
                if (ctx.getProperty("processIds") != null) {
                    fixBPs.retainAll((List<Long>) ctx.getProperty("processIds"));
                }
                if (!fixBPs.isEmpty()) {
                    isNotNoFormulaTemps.addAll(f.getDynamicObjectCollection("multitemplate").stream().map(t -> t.getLong("fbasedataid.id")).collect(Collectors.toSet()));
                }
                chkSetting2BPIds.putIfAbsent(f.getLong("id"), fixBPs);
            }
        });
        Map<Long, TemplateStatusVO> passedTemplate2Status = new HashMap<>();
        // With ERpt/Rpt reports present, a setting row is unpassed when its formula has an
        // unpassed report and passed otherwise. When only failures are saved, it counts as passed
        // only for templates with process-fixed formulas that are checked or listed in the
        // context.
        if (CollectionUtils.isNotEmpty(erptAndRptChkReports)) {
            List<DynamicObject> unPassedChkReports = erptAndRptChkReports.stream().filter(dy1 -> String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(dy1.getString("chkresulttype")))
                    .collect(Collectors.toList());

            Set<Long> unPassedChkSettingIds = unPassedChkReports.stream().map(dy1 -> dy1.getLong("chkformula.id")).collect(Collectors.toSet());
            Map<Long, TemplateStatusVO> unPassedTemplate2Status = new HashMap<>();
            queryAllSetting.forEach(dy1 -> {
                if (unPassedChkSettingIds.contains(dy1.getLong("id"))) {
                    collectTemplate2Status(this.ctx.getCubeNumber(), unPassedTemplate2Status, dy1, chkSetting2BPIds, orgCslSchemeIds, false);
                } else if (!isOnlySaveFailChk) {
                    collectTemplate2Status(this.ctx.getCubeNumber(), passedTemplate2Status, dy1, chkSetting2BPIds, orgCslSchemeIds, true);
                } // 仅失败，只记录当前处理模版中的维度公式成功的
                else {
                    long tempId = dy1.getLong("multitemplate.fbasedataid.id");
                    if (isNotNoFormulaTemps.contains(tempId) && (checkedTemplateId.contains(tempId) || (templateIds != null && templateIds.contains(tempId)))) {
                        collectTemplate2Status(this.ctx.getCubeNumber(), passedTemplate2Status, dy1, chkSetting2BPIds, orgCslSchemeIds, true);
                    }
                }
            });

            // A cslscheme unpassed for a template is removed from the passed entry whenever the
            // two share any process. For example, passed {S1,S2}x{P1,P2} and unpassed {S1}x{P1}
            // leave passed {S2}x{P1,P2}, so S1 gets no pass row even at P2.
            passedTemplate2Status.forEach((tempId, templateStatusVO) -> {
                if (unPassedTemplate2Status.containsKey(tempId)) {
                    TemplateStatusVO unPassVO = unPassedTemplate2Status.get(tempId);
                    templateStatusVO.getProcessIds().forEach(p -> {
                        if (unPassVO.getProcessIds().contains(p)) {
                            templateStatusVO.getCslSchemeIds().removeIf(cslSchemeId -> unPassVO.getCslSchemeIds().contains(cslSchemeId));
                        }
                    });
                }
            });

            // Checked templates with no formula outcome get no-formula status, followed by any
            // context template not yet covered.
            checkedTemplateId.forEach(id -> {
                if (!unPassedTemplate2Status.containsKey(id) && !passedTemplate2Status.containsKey(id)) {
                    collectNoFormulaTemplateStatus(id, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id, tmpId2ChkStatus, isNotNoFormulaTemps);
                }
            });
            if (templateIds != null && !templateIds.isEmpty()) {
                templateIds.forEach(templateId -> {
                    if (!unPassedTemplate2Status.containsKey(templateId) && !passedTemplate2Status.containsKey(templateId) && !checkedTemplateId.contains(templateId)) {
                        collectNoFormulaTemplateStatus(templateId, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id, tmpId2ChkStatus, isNotNoFormulaTemps);
                    }
                });
            }
            createTemplateStatus(unPassedTemplate2Status, unPassedTemplate);
        } else {
            // Without ERpt/Rpt reports, passed templates arise only in only-failures mode, built
            // from formulas with fixed processes; every checked or context template goes through
            // the no-formula path.
            if (isOnlySaveFailChk && !isNotNoFormulaTemps.isEmpty()) {
                DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid.id,mulcslscheme" +
                                ".fbasedataid.id",
                        new QFBuilder("id", QCP.in, chkSetting2BPIds.keySet()).and("status", QCP.equals, CHKFormulaStatusEnum.enable.getIndex())
                                .and("multitemplate.fbasedataid.id", QCP.not_equals, null).toArray());

                chkSetting.forEach(dy1 -> collectTemplate2Status(this.ctx.getCubeNumber(), passedTemplate2Status, dy1, chkSetting2BPIds, orgCslSchemeIds, true));
            }
            checkedTemplateId.forEach(id -> collectNoFormulaTemplateStatus(id, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id, tmpId2ChkStatus, isNotNoFormulaTemps));
            if (templateIds != null && !templateIds.isEmpty()) {
                templateIds.forEach(templateId -> {
                    if (!checkedTemplateId.contains(templateId)) {
                        collectNoFormulaTemplateStatus(templateId, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id, tmpId2ChkStatus, isNotNoFormulaTemps);
                    }
                });
            }
        }
        createTemplateStatus(passedTemplate2Status, passedTemplate);
        createTemplateStatus(noFormulaTemplate2Status, noFormulaTemplateNew);

        IDNumberTreeNode realEntityNode = MemberReader.findEntityMemberById(modelNum, ChkCheckServiceHelper.getRealOrgId(this.ctx));
        // Org-level results are kept per total process. MERGE_STATUS_PROCESS ids start true, and
        // an unpassed report flips its total process to false. For a total process that was not
        // seeded, a passing report makes compute return null and adds no entry, while an unpassed
        // one adds false.
        Map<Long, Boolean> process2ChkResult = new HashMap<>();
        mergeStatusProcessIds.forEach(processId -> {
            Boolean b = process2ChkResult.put(processId, true);
        });
        chkReports.forEach(report -> {
            long totalProcess = ChkCheckServiceHelper.findTotalProcess(this.ctx.getCubeNumber(), report.getLong("process.id"));
            process2ChkResult.compute(totalProcess, (processId, chkresult) -> {
                if (ChkResultTypeEnum.UNPASS.getIndex() == report.getInt("chkresulttype")) {
                    return false;
                }
                return chkresult;
            });
        });
        List<DynamicObject> orgStatus = new ArrayList<>();
        // Org-level rows use template 0 and cslscheme 0. Rows for processes outside ERpt/Rpt are
        // stored under the real org instead of the context org.
        process2ChkResult.forEach((k, v) -> {
            DynamicObject status = getStatus(0L, k, v);
            if (!erptAndRptProcessIds.contains(k)) {
                status.set("org", realEntityNode.getId());
            }
            status.set("cslscheme", 0L);
            orgStatus.add(status);
        });
        // Selects org-level rows (template 0) of the chosen processes, which are deleted together
        // with the template rows.
        QFilter mergeStatusFilter = mergeProcessFilter.and("tmp", QCP.equals, 0L);
        return saveTemplateStatus(unPassedTemplate, passedTemplate, noFormulaTemplateNew, orgStatus, commonFilter,
                new QFilter[]{tempStsDeleteFilter, mergeStatusFilter});
    }

    /**
     * 合并环节状态是另一个表
     */
    private void updateMergeChkStatus(ICalContext ctx) {
        // Merge runs leave the merge status alone. A report run updates it only for its own
        // currency, and only when its processIds include an ERpt or Rpt process. Other runs update
        // ecCurrency, pcCurrency or both, depending on which process group appears in
        // report_process_list.
        if (ctx.getProperty("chksourcetype") == ChkSourceEnum.MERGE) {
            return;
        }
        String currency = ctx.getCurrency();
        if (ctx.getProperty("chksourcetype") == ChkSourceEnum.REPORT) {
            List<Long> processList = ctx.getProperty("processIds");
            if (currency == null || !CollectionUtils.containsAny(processList, this.erptIds) && !CollectionUtils.containsAny(processList, this.rptIds)) {
                return;
            }
            updateMergeChkStsByCurrency(ctx, currency);
        } else {
            HashMap<String, Long> bpNum2Id = ctx.getProperty("bp_Number2Id");
            HashSet<String> processSet = ctx.getProperty("report_process_list");
            List<Long> processList = processSet.stream().map(bpNum2Id::get).collect(Collectors.toList());
            if (CollectionUtils.containsAny(processList, this.erptIds)) {
                currency = ctx.getProperty("ecCurrency");
                updateMergeChkStsByCurrency(ctx, currency);
            }
            if (CollectionUtils.containsAny(processList, this.rptIds)) {
                currency = ctx.getProperty("pcCurrency");
                updateMergeChkStsByCurrency(ctx, currency);
            }
        }
    }

    private void updateMergeChkStsByCurrency(ICalContext ctx, String currency) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
        // For a share node, the status is kept on the org it was copied from.
        long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();
        McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), baseOrgId, currency);
        // The stored merge check status is recomputed from the org-level status row only when it
        // is not "B". No row sets it to need-check, PASS sets success and UNPASS sets fail; any
        // other value leaves it unchanged.
        if (!"B".equals(mcStatus.getChkStatus().getStatus())) {
            QFilter qFilter = new QFilter("model", QCP.equals, ctx.getModelId());
            qFilter.and(new QFilter("org", QCP.equals, baseOrgId));
            qFilter.and(new QFilter("scenario", QCP.equals, ctx.getScenarioId()));
            qFilter.and(new QFilter("year", QCP.equals, ctx.getYearId()));
            qFilter.and(new QFilter("period", QCP.equals, ctx.getPeriodId()));
            qFilter.and(new QFilter("currency", QCP.equals, MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currency).getId()));
            // The ecCurrency reads the ERpt row; any other currency reads the Rpt row.
            if (currency.equals(ctx.getProperty("ecCurrency"))) {
                qFilter.and(new QFilter("process", QCP.equals, MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), "ERpt").getId()));
            } else {
                qFilter.and(new QFilter("process", QCP.equals, MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), "Rpt").getId()));
            }
            qFilter.and(new QFilter("tmp", QCP.equals, 0L));
            DynamicObject status = QueryServiceHelper.queryOne("bcm_status", "process.number,currency,checkedstatus", qFilter.toArray());
            if (status == null) {
                MergeStatusHelper.updateChkStatusNeedChk(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), baseOrgId, currency);
            } else if (ChkStatusEnum.PASS.getStatus() == status.getInt("checkedstatus")) {
                MergeStatusHelper.updateChkStatusSuccess(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), baseOrgId, currency);
            } else if (ChkStatusEnum.UNPASS.getStatus() == status.getInt("checkedstatus")) {
                MergeStatusHelper.updateChkStatusFail(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), baseOrgId, currency);
            }
        }


    }

    /**
     * Builds a no-formula entry for a template unless the template is 0 or has a process-fixed
     * formula (the set passed as isNoFormulaTemps). The entry holds the orgCslSchemeIds set itself
     * rather than a copy.
     */
    private void collectNoFormulaTemplateStatus(long templateId, Set<Long> orgCslSchemeIds, Map<Long, TemplateStatusVO> noFormulaTemplate2Status, Map<String, Long> bpNumber2Id,
                                                Map<Long, List<DynamicObject>> tmpId2ChkStatus, Set<Long> isNoFormulaTemps) {
        if (templateId == 0 || isNoFormulaTemps.contains(templateId)) {
            return;
        }
        TemplateStatusVO templateStatusVO = new TemplateStatusVO(templateId);
        templateStatusVO.setCslSchemeIds(orgCslSchemeIds);
        // Processes come from the context processIds when non-empty, else from
        // report_process_list, else from every chosen process. A child process maps to its parent
        // when the parent is among the chosen ones; otherwise only REPORT_LIST_STATUS_PROCESS
        // members are kept.
        List<Long> processIds = this.ctx.getProperty("processIds");
        if (CollectionUtils.isNotEmpty(processIds)) {
            bpNumber2Id.forEach((number, id) -> {
                if (processIds.contains(id)) {
                    if (ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number) && bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))) {
                        templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
                    } else if (ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(number)) {
                        templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(number));
                    }
                }
            });
        } else if (ctx.getProperty("report_process_list") != null) {
            Set<String> process = ctx.getProperty("report_process_list");
            bpNumber2Id.forEach((number, id) -> {
                if (process.contains(number)) {
                    if (ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number) && bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))) {
                        templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
                    } else if (ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(number)) {
                        templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(number));
                    }
                }
            });
        } else {
            bpNumber2Id.forEach((number, id) -> {
                if (ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number) && bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))) {
                    templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
                } else if (ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(number)) {
                    templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(number));
                }
            });

        }
        compensateOldProcess4Sts(templateStatusVO, tmpId2ChkStatus.get(templateId));
        noFormulaTemplate2Status.put(templateId, templateStatusVO);
    }

    /**
     * Adds back processes from the template's old status rows that are in
     * REPORT_LIST_STATUS_PROCESS, so a process that had a row before keeps one even when the
     * current run selected other processes.
     */
    private void compensateOldProcess4Sts(TemplateStatusVO templateStatusVO, List<DynamicObject> dyns) {
        if (CollectionUtils.isNotEmpty(dyns)) {
            // 补偿老版本的环节
            Set<Long> newProcess = templateStatusVO.getProcessIds();
            dyns.forEach(dy -> {
                if (!newProcess.contains(dy.getLong("process.id")) && ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(dy.getString("process.number"))) {
                    templateStatusVO.addProcess(ctx.getCubeNumber(), dy.getLong("process.id"));
                }
            });
        }
    }

    private static boolean isErptOrRpt(Map<String, Long> bpNumber2Id, String number) {
        String parentNumber = ParamConstant.CHILD_PROCESS_2_PARENT.get(number);
        return ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number) &&
                bpNumber2Id.containsKey(parentNumber) && ("ERpt".equals(parentNumber) || "Rpt".equals(parentNumber));
    }

    /**
     * Expands each entry into one status per cslscheme and process pair, where cp.get(0) is the
     * cslscheme and cp.get(1) the process. For example, {S1,S2}x{P1} gives two rows, and an empty
     * set of either kind gives none.
     */
    private void createTemplateStatus(Map<Long, TemplateStatusVO> template2Status, List<DynamicObject> templateStatus) {
        template2Status.forEach((tempId, templateStatusVO) -> {
            Set<List<Long>> clsSchemeProcess = Sets.cartesianProduct(templateStatusVO.getCslSchemeIds(), templateStatusVO.getProcessIds());
            clsSchemeProcess.forEach(cp -> {
                DynamicObject templateChkStatus = getStatus(templateStatusVO.getTemplateId(), cp.get(1), templateStatusVO.isPass());
                templateChkStatus.set("cslscheme", cp.get(0));
                templateStatus.add(templateChkStatus);
            });
        });
    }

    /**
     * Within one required transaction, deletes old template and org-level rows, stamps and saves
     * the new lists, then updates the merge check status. An exception marks rollback and is
     * logged, yet the map filled so far is still returned.
     */
    private Map<String, Pair<Integer, Integer>> saveTemplateStatus(List<DynamicObject> unPassedTemplate,
                                                                   List<DynamicObject> passedTemplate,
                                                                   List<DynamicObject> noFormulaTemplateNew,
                                                                   List<DynamicObject> orgStatus,
                                                                   QFilter commonFilter, QFilter[] qFilters) {
        Map<String, Pair<Integer, Integer>> checkTempStatus = new HashMap<>();
        try (final TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("bcm_status", new QFilter[]{commonFilter, qFilters[0]});
                DeleteServiceHelper.delete("bcm_status", new QFilter[]{commonFilter, qFilters[1]});

                // Only templates in "tmpIds" and processes in "processIds" appear in the returned
                // map.
                Set<Long> templateIds = ctx.getProperty("tmpIds") == null ? new HashSet<>(1) : (Set<Long>) ctx.getProperty("tmpIds");
                // 当前计算过的环节
                List<Long> processIds = new ArrayList<>();
                if (ctx.getProperty("processIds") != null) {
                    processIds.addAll(ctx.getProperty("processIds"));
                }

                // Categories are written in the order no-formula, passed, unpassed, so for one
                // template key an unpassed row overrides earlier values. For example, template 7
                // passed at P1 and unpassed at P2 maps "7" to (UNPASS, UNPASS).
                noFormulaTemplateNew.forEach(dy -> {
                    dy.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.NOFORMULA.getStatus());
                    if (isCheckTemplate(templateIds, processIds, dy)) {
                        checkTempStatus.put(templateKey(dy.getLong("tmp")), Pair.onePair(ChkStatusEnum.PASS.getStatus(), ChkStatusEnum.NOFORMULA.getStatus()));
                    }
                });
                passedTemplate.forEach(dy -> {
                    dy.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.PASS.getStatus());
                    if (isCheckTemplate(templateIds, processIds, dy)) {
                        checkTempStatus.put(templateKey(dy.getLong("tmp")), Pair.onePair(ChkStatusEnum.PASS.getStatus(), ChkStatusEnum.PASS.getStatus()));
                    }
                });

                unPassedTemplate.forEach(dy -> {
                    dy.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
                    if (isCheckTemplate(templateIds, processIds, dy)) {
                        checkTempStatus.put(templateKey(dy.getLong("tmp")), Pair.onePair(ChkStatusEnum.UNPASS.getStatus(), ChkStatusEnum.UNPASS.getStatus()));
                    }
                });
                SaveServiceHelper.save(noFormulaTemplateNew.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(passedTemplate.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(unPassedTemplate.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(orgStatus.toArray(new DynamicObject[0]));
                // Runs after the new rows are saved, since it reads the org-level status row.
                updateMergeChkStatus(this.ctx);
            } catch (Exception e) {
                tx.markRollback();
                LOG.error("save status error!", e);
            }
        }
        return checkTempStatus;
    }

    /**
     * Keys of the result map are the template id as text.
     */
    private static String templateKey(Long templateId) {
        return templateId + "";
    }

    private static boolean isCheckTemplate(Set<Long> templateIds, List<Long> processIds, DynamicObject dy) {
        return templateIds.contains(dy.getLong("tmp")) && processIds.contains(dy.getLong("process"));
    }

    /**
     * Adds one setting row to its template's entry. Cslscheme 0 replaces the entry's schemes with
     * a copy of all org schemes; otherwise the scheme is added. Each of the formula's processes is
     * mapped to its total process and kept if found. pass is overwritten on each call, and each
     * map in sync only ever receives one pass value.
     */
    private void collectTemplate2Status(String modelNum, Map<Long, TemplateStatusVO> template2Status, DynamicObject dy, Map<Long, Set<Long>> allChkSettingIds, Set<Long> orgCslSchemeIds, boolean pass) {
        long templateId = dy.getLong("multitemplate.fbasedataid.id");
        long cslSchemeId = dy.getLong("mulcslscheme.fbasedataid.id");
        template2Status.putIfAbsent(templateId, new TemplateStatusVO(templateId));
        TemplateStatusVO templateStatusVO = template2Status.get(templateId);
        if (cslSchemeId == 0) {
            templateStatusVO.setCslSchemeIds(new HashSet<>(orgCslSchemeIds));
        } else {
            templateStatusVO.addCslScheme(cslSchemeId);
        }
        templateStatusVO.setPass(pass);
        allChkSettingIds.get(dy.getLong("id")).forEach(processId -> {
            long totalProcessId = ChkCheckServiceHelper.findTotalProcess(modelNum, processId);
            if (totalProcessId != IDNumberTreeNode.NotFoundTreeNode.getId()) {
                templateStatusVO.addProcess(this.ctx.getCubeNumber(), totalProcessId);
            }
        });
    }

    /**
     * Serializes rebuilds per cube, org, scenario, year and period with a distributed lock,
     * waiting up to 3000 for it. A missed lock or an exception in sync is logged and yields an
     * empty map.
     */
    private Map<String, Pair<Integer, Integer>> run() {
        String lockKey = String.format("%s|%s|%s|%s|%s", this.ctx.getCubeNumber(), this.ctx.getOrg(),
                this.ctx.getScenario(), this.ctx.getYear(),
                this.ctx.getPeriod());
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            boolean locked = lock.tryLock(3000);
            if (locked) {
                try {
                    return sync();
                } catch (Exception e) {
                    LOG.error("sync chkCheckStatus failed...", e);
                } finally {
                    lock.unlock();
                }
            } else {
                LOG.error("get lock failed!lockKey=" + lockKey);
            }
        }
        return new HashMap<>();
    }

    /**
     * Accumulates, for one template, its processes, its cslschemes and a pass flag;
     * createTemplateStatus turns these into the cross product of rows.
     */
    static class TemplateStatusVO {
        private long templateId;
        private Set<Long> processIds = new HashSet<>(10);
        private Set<Long> cslSchemeIds = new HashSet<>(10);
        private long currencyId;
        private boolean pass;
        private long orgId;

        public TemplateStatusVO(long templateId) {
            this.templateId = templateId;
        }

        public TemplateStatusVO(long templateId, long orgId) {
            this.templateId = templateId;
            this.orgId = orgId;
        }

        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }

        public Set<Long> getProcessIds() {
            return processIds;
        }

        public void setProcessIds(Set<Long> processIds) {
            this.processIds = processIds;
        }

        public Set<Long> getCslSchemeIds() {
            return cslSchemeIds;
        }

        public void setCslSchemeIds(Set<Long> cslSchemeIds) {
            this.cslSchemeIds = cslSchemeIds;
        }

        public long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(long currencyId) {
            this.currencyId = currencyId;
        }

        public boolean isPass() {
            return pass;
        }

        public void setPass(boolean pass) {
            this.pass = pass;
        }

        public void addCslScheme(long cslSchemeId) {
            this.cslSchemeIds.add(cslSchemeId);
        }

        /**
         * For a non-zero template, a process is kept only if the thread cache finds it and
         * REPORT_LIST_STATUS_PROCESS lists its number.
         */
        public void addProcess(String modelNum, long processId) {
            // 无模板的核对结果不再区分环节是否为上报清单环节
            if (this.templateId != 0L) {
                IDNumberTreeNode process = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.PROCESS.getNumber(), processId);
                if (process != IDNumberTreeNode.NotFoundTreeNode && ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(process.getNumber())) {
                    this.processIds.add(processId);
                }
            } else {
                this.processIds.add(processId);
            }
        }

        public long getOrgId() {
            return orgId;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }
    }

}
