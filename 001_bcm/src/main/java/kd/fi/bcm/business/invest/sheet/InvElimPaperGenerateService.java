package kd.fi.bcm.business.invest.sheet;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.invest.sheet.log.InvLimSheetLogServer;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;

/**
 * One instance serves one context; setSpecifiedProcess, setTemplateList, setInvestGenWay and
 * setOrgUnitId must be called before generatePaper or deletePaperNormal, because init,
 * getProcesses and the collect methods read those values.
 */
public class InvElimPaperGenerateService {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);

    /**
     * Key used both as the user-object name that carries a member number on sheet cells and as the
     * number field of queried records.
     */
    public static final String NUMBER = "number";

    /**
     * Receives one entry per saved or removed extended-data value, plus the overall success or
     * failure that generatePaper or saveLog reports asynchronously.
     */
    private final IInvLimSheetLogServer logServer;

    /**
     * 上下文
     */
    protected GenerateContext ctx;
    /**
     * Ids of sheet records to delete; stays null until collectDelSheetAndTempModelAccRelation
     * runs, which is why delSheetCount treats null as zero.
     */
    private Set<Long> delSheetPks;
    /**
     * Ids of adjustment entries to delete, filled by collectDelEntryByTempPks from the templates
     * of the sheets being removed.
     */
    private Set<Long> delEntryPks;
    /**
     * Ids of bcm_extenddata_inv rows to delete, filled by collectDelExtendDataByModelAcc2Relation;
     * deletePaperAndEntry skips the step when null or empty.
     */
    private Set<Long> delExtendDataPKs;

    /**
     * 需要生成底稿的模板
     */
    List<DynamicObject> needCreateTemps;

    /**
     * 指定生成底稿的工序
     */
    private List<String> specifiedProcess = null;

    /**
     * 模板分组对应的业务规则
     */
    private Map<Long, List<DynamicObject>> templateRuleWhenOpenGroup;
    private Map<Long, List<DynamicObject>> templateRuleByManualGroup;

    /**
     * Templates keyed by process number; buildPaper visits only processes present here, in the
     * order getProcesses returns.
     */
    private Map<String, List<DynamicObject>> templateGroupByProcess;

    /**
     * 模板对应的投资关系
     */
    private Map<Long, List<DynamicObject>> temp2RelationType;

    /**
     * Sheet ids passed to deletePaperNormal; getOrgUnitNumbers reads them when the context's
     * organisation number is the not-found node's number.
     */
    private Collection<Long> paper2DeleteIds;

    /**
     * Returns the same set instance held by the field, so changes by the caller affect later
     * filtering.
     */
    public Set<String> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(Set<String> templateList) {
        this.templateList = templateList;
    }

    /**
     * 实际需要生成底稿的模板编码
     */
    private Set<String> templateList;

    /**
     * True skips templates that get no investment relations; false saves such templates as empty
     * sheets and enables templateList filtering.
     */
    private Boolean isInvestGenWay = true;


    private boolean hasInvTempCatalog = true;


    public void setInvestGenWay(Boolean investGenWay) {
        isInvestGenWay = investGenWay;
    }

    /**
     * Reads the ext members configured for the template and writes each member's id onto the
     * account cell with the same number, so later code can key on cell ids. Only cells that
     * already carry both a number and an id enter the lookup map; if two cells share a number, the
     * later one iterated wins.
     */
    public static DynamicObjectCollection getSheetExtMember(Sheet sheet, long modelId, long templateId) {
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId));
        Map<String, Cell> number2Cell = new HashMap<>(16);
        invPaperSheetIteratorService.iterationAccCell(accCell -> {
            String number = (String) accCell.getUserObject(NUMBER);
            Long id = (Long) accCell.getUserObject("id");
            if (StringUtils.isNotEmpty(number) && id != null) {
                number2Cell.put(number, accCell);
            }
        });

        // The returned collection is also the result, so callers get both the member list and the
        // updated cells in one call.
        DynamicObjectCollection member = ExtDimensionHelper.getSheetExtMemberByTemplate(modelId, null, templateId);
        for (DynamicObject dynamicObject : member) {
            long id = dynamicObject.getLong("id");
            Object number = dynamicObject.get(NUMBER);
            Cell cell;
            if ((cell = number2Cell.get(number)) != null) {
                cell.setUserObject("id", id);
            }
        }
        return member;
    }

    /**
     * A spread type stored on the sheet wins; otherwise it is queried by template id, so a sheet
     * whose type was put in its user object avoids the query.
     */
    public static String getSpreadType(Sheet sheet, long templateId) {
        return Objects.isNull(sheet.getUserObject("spreadtype")) ?
                PaperTemplateService.querySpreadType(templateId) : (String) sheet.getUserObject("spreadtype");
    }

    /**
     * Number of sheets collected for deletion by the last collect run; zero before any collect
     * call.
     */
    public int delSheetCount() {
        return delSheetPks == null ? 0 : delSheetPks.size();
    }

    /**
     * Number of adjustment entries collected for deletion; zero before collectDelEntryByTempPks
     * runs.
     */
    public int delEntryCount() {
        return delEntryPks == null ? 0 : delEntryPks.size();
    }

    /**
     * Builds the context and a log server tied to that same context and operation type, so log
     * entries carry matching dimensions.
     */
    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId, InvLimSheetLogConstant.Operation operationType) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        this.logServer = InvLimSheetLogServer.buildInvLimSheetLogServer(modelId, scenarioId, fyId, periodId, unitId, operationType);
    }

    /**
     * Lets a caller share one log server across several services so their entries are reported
     * together.
     */
    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId, IInvLimSheetLogServer logServer) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        this.logServer = logServer;
    }

    /**
     * Loads the templates returned for the context's entity, year, period and scenario, optionally
     * narrows them by templateList, then builds needCreateTemps, the process grouping, the
     * relation types and the rule maps in that order, each step relying on the previous one.
     */
    private void init() {
        List<DynamicObject> data = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(),
                ctx.getOrgUnitId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId());
        if (!isInvestGenWay && CollectionUtils.isNotEmpty(templateList)) {
            data = data.stream().filter(tpl -> templateList.contains(tpl.getString("number"))).collect(Collectors.toList());
        }
        fliterTemplate(data);
        templateGroupByProcess = getTemplateGroup(needCreateTemps);
        temp2RelationType = buildTemp2Relation();
        getTemplateRuleGroup();
    }

    /**
     * Queries rule assignments twice, once for run-on-open rules and once for manual rules, both
     * restricted to the groups of the templates to generate, and indexes each set by template
     * group.
     */
    private void getTemplateRuleGroup() {
        List<Long> templateGroupIds = needCreateTemps.stream().map(temp -> temp.getLong("group")).collect(Collectors.toList());
        DynamicObjectCollection templateRuleWhenOpen = getTemplateAssignRule(templateGroupIds, InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode());
        DynamicObjectCollection templateRuleByManval = getTemplateAssignRule(templateGroupIds, InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode());
        templateRuleWhenOpenGroup = templateRuleWhenOpen.stream().collect(Collectors.groupingBy(rule -> rule.getLong("papertemplate.group")));
        templateRuleByManualGroup = templateRuleByManval.stream().collect(Collectors.groupingBy(rule -> rule.getLong("papertemplate.group")));
    }

    /**
     * Must be set before generatePaper or deletePaperNormal, because both read getProcesses.
     */
    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /**
     * Changes the organisation in the shared context, which later queries, lock keys and sheet
     * records use.
     */
    public void setOrgUnitId(Long orgUnitId) {
        ctx.setOrgUnitId(orgUnitId);
    }

    /**
     * A copy of the specified list is returned so sorting or changing the result cannot alter the
     * field; otherwise the nested process lists are flattened in order, e.g. [[P1,P2],[P3]] gives
     * [P1,P2,P3].
     */
    private List<String> getProcesses() {
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        }
        List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(ctx.getModelId());
        List<String> process = new ArrayList<>(10);
        elimProcess.stream().forEach(prolist -> prolist.stream().forEach(pro -> process.add(pro)));
        return process;
    }

    /**
     * Returns -1 with no message when the model has no investment-elimination template catalog, 0
     * when the lock is held elsewhere, and otherwise the number of sheets saved.
     */
    public Pair<Integer, String> generatePaper() {
        String showNumber = ctx.getModelShowNum();
        String scenario = ctx.getScenariodNum();
        String year = ctx.getFyNum();
        String period = ctx.getPeriodNum();
        String orgUnit = ctx.getOrgUnitNumber();
        // 加锁
        try( DLock lock = DLock.create(InvSheetConstant.lockKey(showNumber, scenario, year, period, orgUnit)) ) {
            if (lock.tryLock()) {
                try {
                    //清除旧数据
                    clearCollection();
                    QFilter qFilter = new QFilter("model", QCP.equals, ctx.getModelId());
                    QFilter catalogFilter = new QFilter(NUMBER, QCP.equals, TemplateCatalogEnum.INVELIM.getNumber());
                    DynamicObject tempCatalog = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id", new QFilter[]{qFilter, catalogFilter});
                    if (tempCatalog == null) {
                        return Pair.onePair(-1, null);
                    }

                    // Runs after the catalog check so template loading is skipped when nothing can
                    // be generated.
                    init();
                    //处理该任务需要删除的旧数据
                    deletePaperNormal(Collections.emptySet());
                    // Sheet saving, extended-data writes and rule runs share this new transaction;
                    // any throwable marks it for rollback, records a failure log and is rethrown.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            Pair<Integer, String> result = buildPaper();
                            logServer.successLogAsync();
                            return result;
                        } catch (Throwable t) {
                            // 处理异常
                            txHandle.markRollback();
                            logServer.failLogAsync();
                            throw t;
                        }
                    }
                } finally {
                    lock.unlock();
                }
            } else {
                return Pair.onePair(0, null);
            }
        }
    }

    private void clearCollection() {
        if (CollectionUtils.isNotEmpty(delEntryPks)) {
            delEntryPks.clear();
        }
        if (CollectionUtils.isNotEmpty(delExtendDataPKs)) {
            delExtendDataPKs.clear();
        }
        if (CollectionUtils.isNotEmpty(delSheetPks)) {
            delSheetPks.clear();
        }
    }

    /**
     * 按工序生成底稿
     *
     * @return 生成的底稿数量和错误信息
     */
    private Pair<Integer, String> buildPaper() {
        // Shared sheets are resolved to their base member, and that id is both the key for
        // relation queries and the entity stored on new sheet records.
        Long orgId = getOrgId();
        InvestFormulaContext context = new InvestFormulaContext(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        context.setCslschemeId(OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
        context.setMergeOrgId(ctx.getOrgUnitId());
        Map<String, List<InvLimSheetHeadInfo>> relasMap = getRelasMap(orgId);
        // Change relations come from enabled dynamic stock-ratio records of the same scenario,
        // year and period.
        Map<String, List<InvLimSheetHeadInfo>> changeRelasMap = getChangeRelasMap(orgId);  // 获取股权变动关系
        // Static relations are keyed by unit number and change relations by change-type number; if
        // both produce the same key, the change-relation list replaces the static one.
        relasMap.putAll(changeRelasMap);
        // 去除股东或被投资单位无效的投资关系
        clearErrorRelation(relasMap);
        // 底稿生成数量
        int countSheet = 0;
        // One handler is reused for every template, so its context carries the consolidation
        // scheme and merge organisation for all sheets of this run.
        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        List<String> processes = getProcesses();
        for (String process : processes) {
            List<DynamicObject> templates = templateGroupByProcess.get(process);
            if (CollectionUtils.isEmpty(templates)) {
                continue;
            }
            // 按执行顺序排序，执行顺序为0的排在最后
            Comparator<DynamicObject> comparator = Comparator.comparing(a -> 0);
            templates.sort(
                    comparator
                    .thenComparing((r1, r2) -> {
                        if (r1.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0
                                && r2.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                            return 0;
                        } else if (r1.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                            return 1;
                        } else if (r2.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                            return -1;
                        } else {
                            return r1.getBigDecimal("executeorder").compareTo(r2.getBigDecimal("executeorder"));
                        }
                    })
                    .thenComparing(Comparator.comparing(value -> value.getBigDecimal("executeorder"), Comparator.nullsLast(BigDecimal::compareTo)))
            );

            for (DynamicObject tmp : templates) {
                // Relations for a template are the union of the lists found under each of its
                // relation types, so a template linked to two types shows the rows of both.
                List<DynamicObject> relationTypes = getRelationTypeIds(tmp);
                List<InvLimSheetHeadInfo> relas = new ArrayList<>(16);
                InvRelationTypeHelper.foreachRelationType(relationTypes, (relationType -> {
                    relas.addAll(relasMap.getOrDefault(relationType, Collections.emptyList()));
                }));

                // Each template's JSON is parsed anew, so changes made while building one sheet
                // never reach the template data.
                SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager((String) tmp.get("data"));

                // Relation-driven path: rows are sorted, floated and filled, and values flow to
                // extended data before the sheet record is saved.
                if (!relas.isEmpty()) {
                    String floatOrder = (String) tmp.get("floatfieldorder");
                    if (!StringUtils.isBlank(floatOrder)) {
                        floatOrderResort(relationTypes, relas, floatOrder);
                    }
                    // The template id and spread type are put on the sheet before row expansion,
                    // since getSpreadType and later iterations read them from the sheet.
                    spreadManager.getBook().getSheet(0).getUserObject().put("tempId", tmp.getLong("id"));
                    spreadManager.getBook().getSheet(0).getUserObject().put("spreadtype",
                            tmp.get("spreadtype"));
                    // Expands the floating area with one block per relation, which is what lets
                    // the later axis iterations find shareholder, investee and unit cells.
                    formulaHandler.autoFloatFormula(spreadManager, ctx.getOrgUnitId(), relas, (String) tmp.get("spreadtype"));
                    // Run-on-open rules run before fillRuleResult2Sheet, so the extended data they
                    // produce is what gets copied into the sheet.
                    execBizRule(tmp, InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode());

                    fillRuleResult2Sheet(tmp, spreadManager.getBook().getSheet(0));

                    // 存在公式的计算，开启日志记录
                    InvestFormulaLog.createLogPoint(InvFormulaLogTypeEnum.InvSheetFormulaLog.getLogType(),
                            ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getOrgUnitId(), tmp.getLong("id"));
                    // Formulas are calculated while the log point is open, so formula logs are
                    // tagged with this template id.
                    formulaHandler.calculateSpreadManagerFormulas(ctx.getOrgUnitId(), spreadManager);
                    InvestFormulaLog.removeLogPoint();
                    // Persists calculated values and clears extended data for cells whose formula
                    // failed; manual rules then run against the saved values.
                    saveExtData(tmp, spreadManager);
                    execBizRule(tmp, InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode());
                } else {
                    // With no relations in the investment-book mode the template yields no sheet
                    // and no count.
                    if (isInvestGenWay) {
                        // 当投资关系没数据  走 投资账簿生成模式  跳过
                        continue;
                    }
                    spreadManager.getBook().getSheet(0).getUserObject().put("spreadtype", tmp.get("spreadtype"));
                    // A zero relation count makes collectDelSheetAndTempModelAccRelation find no
                    // relation rows when this sheet is deleted later.
                    spreadManager.getBook().getSheet(0).putUserObject("inv_relation_count", 0);
                    spreadManager.getBook().getSheet(0).putUserObject(NEWDATA,null);
                    spreadManager.getBook().getSheet(0).putUserObject(NEWDATA_2_0,null);
                }
                // 保存底稿
                DynamicObject mulEntryObj = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
                // The number joins the template number and version with one decimal, e.g. template
                // INV01 with version 2 gives INV01_V2.0.
                mulEntryObj.set(NUMBER, tmp.getString("number") + "_V" + tmp.getBigDecimal("versionnumber").setScale(1));
                mulEntryObj.set("name", tmp.getString("name"));
                mulEntryObj.set("template", tmp.getString("id"));
                mulEntryObj.set("model", ctx.getModelId());
                mulEntryObj.set("scenario", ctx.getScenarioId());
                mulEntryObj.set("year", ctx.getFyId());
                mulEntryObj.set("period", ctx.getPeriodId());
                mulEntryObj.set("entity", orgId);
                mulEntryObj.set("creator", ctx.getUser());
                mulEntryObj.set("createtime", new Date());
                mulEntryObj.set("data", ObjectSerialUtil.toByteSerialized(spreadManager));
                mulEntryObj.set("spreadjson", tmp.getString("spreadjson"));
                mulEntryObj.set("cslscheme", ctx.getCslId());
                mulEntryObj.set("catalog", tmp.getString("templatecatalog"));
                mulEntryObj.set("from", SheetStatusEnum.AUTO.status());
                SaveServiceHelper.save(mulEntryObj.getDynamicObjectType(), new Object[]{mulEntryObj});

                countSheet++;
            }
        }
        // The message part of the pair is always null here; only the count is reported.
        return Pair.onePair(countSheet, null);
    }

    /**
     * 过滤掉非法投资关系(股东或被投资单位找不到对应的成员)
     *
     * @param relasMap 投资关系
     */
    private void clearErrorRelation(Map<String, List<InvLimSheetHeadInfo>> relasMap) {
        // Removes in place relations whose shareholder or investee id is zero, whose shareholder
        // is missing from the intercompany dimension, or whose investee is missing from the entity
        // dimension; a list emptied this way stays in the map as an empty list.
        relasMap.keySet().forEach(key -> {
            List list = relasMap.computeIfPresent(key, (k, v) -> {
                v.removeIf(info -> info.getShareholderId() == 0 || info.getInvestedCompanyId() == 0 ||
                        MemberReader.findMemberById(ctx.getModelId(),
                                DimEntityNumEnum.INTERCOMPANY.getEntityNum(),
                                info.getShareholderId()) == IDNumberTreeNode.NotFoundTreeNode ||
                        MemberReader.findEntityMemberById(ctx.getModelId(), info.getInvestedCompanyId()) ==
                                IDNumberTreeNode.NotFoundTreeNode);
                return v;
            });
        });
    }

    /**
     * 填充所有规则取值的单元格
     *
     * @param template 模板对象
     * @param sheet    底稿
     */
    @SuppressWarnings("java:S3776")
    private void fillRuleResult2Sheet(DynamicObject template, Sheet sheet) {
        // Rows are account numbers and columns are packed relation keys, so each value can be
        // matched to one value cell through account and relation.
        Table<String, String, Object> calValueTable = HashBasedTable.create();

        queryRuleResult(template, row -> {
            String accountNumber = row.getExtendMember();
            String unitCompany = row.getUnitCompany();
            String holdCompanyNum = row.getHoldCompany();
            String invCompanyNum = row.getInvCompany();
            String relationType = row.getRelationType();
            String categorized = row.getCategorized();
            Object value = row.getValue();
            // Null values are not put into the table, so such cells keep whatever the template or
            // formulas set.
            if(Objects.isNull(value)) {
                return;
            }
            calValueTable.put(accountNumber, InvElimSpreadGenerateService.packRelaKey(unitCompany, holdCompanyNum, invCompanyNum, relationType, categorized), value);
        });
        // Returning early skips the sheet iteration when the template's data model holds nothing
        // for this context.
        if (calValueTable.isEmpty()) {
            return;
        }
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, template.getLong("id")));
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
                    Object shareholder = shareholderCell.getUserObject(NUMBER);
                    Object investOrg = investedCell.getUserObject(NUMBER);
                    Object unitOrg = orgCell.getUserObject(NUMBER);
                    // Resolving the relation type also stores the default type on relation cells
                    // that lack one, so later saving reads the same type.
                    Object relationType = getRelationType(PaperTemplateService.getDefaultRelationTypeNumber(template.getLong("id")),
                            rltCell, shareholder, investOrg);
                    String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                    Object accountNumber = accCell.getUserObject(NUMBER);
                    Object value = null;
                    // A value is written only when shareholder, investee and account numbers are
                    // all set, the value cell carries no ff user object, and the table has an
                    // entry for that account and relation.
                    if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(accountNumber)
                            && Objects.isNull(valueCell.getUserObject("ff"))
                            && (value = calValueTable.get(accountNumber.toString(),
                            InvElimSpreadGenerateService.packRelaKey(unitOrg.toString(), shareholder.toString(), investOrg.toString(), relationType.toString(), categorized))) != null) {
                        valueCell.setValue(value);
                    }
                }
        );
    }

    /**
     * Returns the relation type stored on the relation cell, or, when the cell has none but both
     * shareholder and investee are set, the given default, which is also written back to the cell;
     * with either party missing it may return null.
     */
    public static Object getRelationType(String relationTypeFromPaper, Cell rltCell, Object shareholder, Object investOrg) {
        Object relationType = rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
        if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.isNull(relationType)) {
            relationType = relationTypeFromPaper;
            rltCell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), relationType);
        }
        return relationType;
    }

    /**
     * 查询模板关联数据模型中已有的扩展数据
     *
     * @param template 模板对象
     * @param consumer 结构处理
     */
    private void queryRuleResult(DynamicObject template, Consumer<InvEDResultSet> consumer) {
        // 查询模型的一些信息
        long extModelId = template.getLong("extdimid");
        // Only the data model's number and group number are needed to build the extended-data
        // query.
        String selectFields = "id,number,extendsgroup.id,extendsgroup.number";
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", selectFields,
                new QFilter[]{new QFilter("id", QCP.equals, extModelId)});
        // A template without a resolvable data model contributes no values; saveExtData throws in
        // the same case instead.
        if (Objects.isNull(extModel)) {
            return;
        }
        String extGroup = extModel.getString("extendsgroup.number");
        String dataModel = extModel.getString("number");
        String showNumber = ctx.getModelShowNum();
        String orgUnit = ctx.getOrgUnitNumber();
        String scenario = ctx.getScenariodNum();
        String year = ctx.getFyNum();
        String period = ctx.getPeriodNum();

        // 构建扩展查询信息
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(showNumber, extGroup, dataModel);
        // Rows are limited to the context's scenario, year and period dimensions plus this
        // template number and organisation, so data from other templates sharing the data model is
        // not read.
        edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
        edQueryComInfo.addDimFilter("Scenario", scenario);
        edQueryComInfo.addDimFilter("Year", year);
        edQueryComInfo.addDimFilter("Period", period);
        edQueryComInfo.addFilter("templatenumber", template.getString(NUMBER));
        edQueryComInfo.addFilter("org", orgUnit);
        InvEDResultSet re = InvExtDataServiceHelper.queryData(edQueryComInfo);
        // The consumer receives the live result set positioned on each row, so it must read the
        // values before returning.
        while (re.next()) {
            consumer.accept(re);
        }
        re.close();
    }


    /**
     * Builds a chain of comparators from the template's float-order JSON, in the order the parsed
     * map yields its keys and keeping only keys set to true, then sorts the relations by that
     * chain.
     */
    private void floatOrderResort(List<DynamicObject> relationTypes, List<InvLimSheetHeadInfo> relas, String floatOrder) {
        List<Comparator<InvLimSheetHeadInfo>> orderList = new ArrayList<>(3);
        JSONObjectUtil.parseObjectOrder(floatOrder).forEach((k, v) -> {
            if ((Boolean) v) {
                if (InvSheetTemplateConstant.FloatFeildEnum.INVRELATIONTYPE.getCode().equals(k)) {
                    Map<String, Integer> indexMap = new HashMap<>();
                    // Each relation type's number maps to its position in the template's list, so
                    // relation-type sorting follows template order, e.g. [B, A] ranks B rows
                    // before A rows.
                    IntStream.rangeClosed(0, relationTypes.size() - 1).forEach(i -> {
                        Integer integer = indexMap.put(relationTypes.get(i).getString("fbasedataid.number"), i);
                    });
                    // Relations whose type is not in the template list get index 0 and sort with
                    // the first type.
                    orderList.add(Comparator.comparing(p -> indexMap.getOrDefault(p.getRelationType(), 0)));
                } else {
                    // Any enabled key other than relation type and holder is treated as
                    // investee-company ordering.
                    if (InvSheetTemplateConstant.FloatFeildEnum.HOLDER.getCode().equals(k)) {
                        orderList.add(Comparator.comparing(InvLimSheetHeadInfo::getShareholderNumber));
                    } else {
                        orderList.add(Comparator.comparing(InvLimSheetHeadInfo::getInvestedCompanyNumber));
                    }
                }
            }
        });
        // 多次排序
        relas.sort(new Comparator<InvLimSheetHeadInfo>() {

            @Override
            public int compare(InvLimSheetHeadInfo o1, InvLimSheetHeadInfo o2) {
                int index = 0;
                for (Comparator<InvLimSheetHeadInfo> order : orderList) {
                    index = order.compare(o1, o2);
                    if (index != 0) {
                        return index;
                    }
                }
                return index;
            }
        });
    }

    /**
     * Reads the organisation by model number; a shared node is replaced by its base node so
     * relation queries and saved sheets use one id for all shares of a unit.
     */
    private Long getOrgId() {
        IDNumberTreeNode org =
                MemberReader.findEntityMemberById(MemberReader.findModelNumberById(ctx.getModelId()),
                        ctx.getOrgUnitId());
        return org.isShare() ? org.getBaseTreeNode().getId() : org.getId();
    }

    /**
     * 获取模板对应的投资关系
     *
     * @param tmp 模板
     * @return {@link List<DynamicObject>}
     */
    private List<DynamicObject> getRelationTypeIds(DynamicObject tmp) {
        // Templates with no relation types give an empty list, so buildPaper finds no relations
        // for them.
        return temp2RelationType.getOrDefault(tmp.getLong("id"), Collections.emptyList());
    }

    /**
     * Picks rule assignments of the template's group for the given execution type; an unknown type
     * or a group with no assignments runs nothing.
     */
    private void execBizRule(DynamicObject template, String execType) {
        String processNumber = template.getString("process.number");
        long groupId = template.getLong("group");
        List<DynamicObject> templateRule = new ArrayList<>(16);
        if (InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode().equals(execType)) {
            templateRule = templateRuleByManualGroup.get(groupId);
        } else if (InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode().equals(execType)) {
            templateRule = templateRuleWhenOpenGroup.get(groupId);
        }
        if (CollectionUtils.isEmpty(templateRule)) {
            return;
        }
        excBizRule(template, processNumber, templateRule);
    }

    /**
     * Loads the assigned rules for the process, keeps those with content for the rule list,
     * creates execution records, and runs them limited to equity rules with the template number
     * set; returns those records, or an empty array when no rule record was found.
     */
    public Object[] excBizRule(DynamicObject template, String processNumber, List<DynamicObject> templateRule) {
        BizRuleExecParam param = getBizRuleExecParam(processNumber);
        Set<Long> dispenseRuleIds = templateRule.stream().map(record -> record.getLong("bizrule.id")).collect(Collectors.toSet());
        Collection<DynamicObject> allocateRecords = BizRuleServiceHelper.getBizRule(ctx.getModelNum(), f -> f.add("bizrule.id", QCP.in, dispenseRuleIds), new String[]{processNumber});
        List<Pair<Long, String>> bizRuleList = new ArrayList<>();
        allocateRecords.forEach(e -> {
            String content = e.getString("bizrule.content");
            if (kd.bos.util.StringUtils.isNotEmpty(content)) {
                bizRuleList.add(Pair.onePair(e.getLong("bizrule.id"), content));
            }
        });

        // The check uses the fetched records, not bizRuleList, so records with empty content still
        // produce execution records.
        if (CollectionUtils.isEmpty(allocateRecords)) {
            return Collections.emptyList().toArray();
        }
        DynamicObject[] records = BizRuleExecStarter.createExecRecord(allocateRecords.toArray(new DynamicObject[0]), param, ctx.getModelId());
        param.setBizRuleList(bizRuleList);
        param.setExecuteType(BizRuleExecuteTypeEnum.EQUITY_ONLY);
        param.setPaperTemplateNumber(template.getString("number"));
        List<BizRuleExecParam> excuteParams = new ArrayList<>();
        excuteParams.add(param);
        InvestServiceHelper.excRule(param, records, excuteParams);
        return records;
    }

    /**
     * Fills the common parameters with entity, year, period, scenario, the entity's own currency
     * and the process member, each as an id and number pair.
     */
    private BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), ctx.getOrgUnitNumber());
        // The currency comes from the organisation node's currency number, so the rule runs in the
        // unit's currency.
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), orgnode.getCurrency());
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), ctx.getOrgUnitNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFyId(), ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriodId(), ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenarioId(), ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(),
                process);
        return p;
    }

    /**
     * 查询组织下的投资关系，并按关系类型对应的单位编码分组
     *
     * @return {@link Map<String, List<InvLimSheetHeadInfo>>}
     */
    private Map<String, List<InvLimSheetHeadInfo>> getRelasMap(Long orgId) {
        // Collects names of static relation types by number so each head info can carry its
        // display name.
        Map<String, String> relationTypeNumber2Name = new HashMap<>(16);
        InvRelationTypeHelper.consumeStaticRelationsType(ctx.getModelId(), (number, name, isUse) -> {
            relationTypeNumber2Name.put(number, name.getLocaleValue());
        });
        // Only relations not flagged as deleted and owned by the given organisation are read;
        // getInvRelas adds the model, scenario, year and period filters.
        QFBuilder qfBuilder = new QFBuilder("isdelete", QCP.equals, "0");
        qfBuilder.add("orgunit", QCP.equals, orgId);
        ArrayList<String> selectFields = Lists.newArrayList("invrelatype", "shareholder", "shareholder.number", "shareholder.name",
                "investeecompany", "investeecompany.number", "investeecompany.name");
        DynamicObjectCollection relasCollection = getInvRelas("bcm_invrelation", selectFields, qfBuilder);
        Map<String, List<InvLimSheetHeadInfo>> relasMap = new HashMap<>(16);
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        for (DynamicObject rela : relasCollection) {
            String invRelaType = (String) rela.get("invrelatype");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(invRelaType, InvRelationTypeConstant.CatalogEnum.relation.getCode());
            headInfo.setShareholder(rela.getLong("shareholder"), rela.getString("shareholder.number"),
                    rela.getString("shareholder.name"));
            headInfo.setInvestedCompany(rela.getLong("investeecompany"), rela.getString("investeecompany.number"),
                    rela.getString("investeecompany.name"));
            headInfo.setRelationTypeName(relationTypeNumber2Name.get(invRelaType));
            // The map key is the unit number found for the relation type, which buildPaper matches
            // against the keys supplied by foreachRelationType.
            String unitNumber = InvRelationTypeHelper.findUnitNumber(invRelaType, code2InvRelaTypeEnum);
            List<InvLimSheetHeadInfo> headInfos = relasMap.computeIfAbsent(unitNumber, k -> new ArrayList<>(16));
            headInfos.add(headInfo);

        }
        return relasMap;
    }

    /**
     * 获取股权变动关系
     *
     * @param orgId 组织ID
     * @return 按变动类型分组的投资关系
     */
    private Map<String, List<InvLimSheetHeadInfo>> getChangeRelasMap(Long orgId) {
        // Rows are keyed by change-type number and tagged with the change-type catalog so they can
        // be told apart from static relations in the sheet.
        ArrayList<String> selectFields = Lists.newArrayList("invchangetype", "shareholder", "investeecompany", "invchangetype.name");
        Map<String, List<InvLimSheetHeadInfo>> relasMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId(), Lists.newArrayList(InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode()), orgId, String.join(",", selectFields));
        for (DynamicObject rela : dynamicObjects) {
            String invRelaType = (String) rela.get("invchangetype.number");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(invRelaType, InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            headInfo.setShareholder(rela.getLong("shareholder.id"), rela.getString("shareholder.number"),
                    rela.getString("shareholder.name"));
            headInfo.setInvestedCompany(rela.getLong("investeecompany.id"), rela.getString("investeecompany.number"),
                    rela.getString("investeecompany.name"));
            headInfo.setRelationTypeName(rela.getString("invchangetype.name"));
            List<InvLimSheetHeadInfo> headInfos = relasMap.computeIfAbsent(invRelaType, k -> new ArrayList<>(16));
            headInfos.add(headInfo);

        }
        return relasMap;
    }

    /**
     * 填充底稿扩展单元格的数据
     *
     * @param tmp          模板
     * @param spreadManager 底稿数据
     */
    public void saveExtData(DynamicObject tmp, SpreadManager spreadManager) {

        // 收集公式计算失败、需要清除数据的单元格
        InvSheetDeleteInfo deleteInfo = new InvSheetDeleteInfo();
        // Each cell whose formula failed is queued for deletion as a map holding the account id
        // under p1 and the packed relation key under p2, which dealDeleteDatas reads back.
        List<Object> deleteCells = new ArrayList<>(12);

        Sheet sheet = spreadManager.getBook().getSheet(0);
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, tmp.getLong("id")));
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
                    Object shareholder = shareholderCell.getUserObject(NUMBER);
                    Object investOrg = investedCell.getUserObject(NUMBER);
                    Object unitOrg = orgCell.getUserObject(NUMBER);
                    Object relationType = getRelationType(PaperTemplateService.getDefaultRelationTypeNumber(tmp.getLong("id")), rltCell, shareholder, investOrg);
                    String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                    Object accountId = accCell.getUserObject("id");
                    // Only cells with shareholder, investee and account id set can be matched to
                    // stored data, so others are not queued.
                    if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(accountId) &&
                            Objects.nonNull(valueCell.getUserObject("formula_fail"))) {
                        String accString = String.valueOf(accountId);
                        String packRelaKeyEid = InvElimSpreadGenerateService.packRelaKeyEid((String) unitOrg, (String) shareholder, (String) investOrg,
                                (String) relationType, categorized);
                        Map<String, String> accAndRlt = new HashMap<>(2);
                        accAndRlt.put("p1", accString);
                        accAndRlt.put("p2", packRelaKeyEid);
                        deleteCells.add(accAndRlt);
                    }
                }
        );


        deleteInfo.setDeleteCells(deleteCells);
        // Clearing is requested only when at least one failed cell was found, so runs without
        // failures skip the delete pass.
        deleteInfo.setClearExtData(!deleteCells.isEmpty());
        this.saveExtData(tmp, spreadManager, deleteInfo);
    }

    /**
     * 填充底稿扩展单元格的数据
     *
     * @param tmp           模板
     * @param spreadManager 底稿数据
     * @param deleteInfo    需要清除的单元格
     */
    public void saveExtData(DynamicObject tmp, SpreadManager spreadManager, InvSheetDeleteInfo deleteInfo) {
        // Requires a data model on the template, else throws a business exception; existing record
        // ids are loaded first so saveData can reuse them and failed cells can be deleted.
        Long extModelId = tmp.getLong("extdimid");
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel",
                "id,number,extendsgroup.id,extendsgroup.number", new QFilter[]{new QFilter("id", QCP.equals, extModelId)});
        if (extModel == null) {
            throw new KDBizException(ResManager.loadKDString("底稿对应模板没有关联数据模型。", "InvElimPaperGenerateService_1", "fi-bcm-business", new Object[0]));
        }

        String dataModel = extModel.getString("number");

        // 获取当前数据表中已经存在的数据
        InvElimSpreadGenerateService invElimSpreadGenerateService = new InvElimSpreadGenerateService(ctx.getModelId(), ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId(), ctx.getOrgUnitId());
        // The table maps account id and packed relation key to the id of an existing extended-data
        // record.
        Table<String, String, Object> calValueTable = invElimSpreadGenerateService.getTemp2CalValueTable(dataModel);

        Sheet sheet = spreadManager.getBook().getSheet(0);
        long templateId = tmp.getLong("id");

        // Binds member ids onto account cells; saveData and the failed-cell scan rely on those
        // ids.
        DynamicObjectCollection extMembers = getSheetExtMember(sheet, ctx.getModelId(), templateId);

        Set<Long> extIds = extMembers.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // Only members that are fields of this data model are kept, so accounts outside the model
        // are not saved.
        DynamicObjectCollection extModeFields = QueryServiceHelper.query("bcm_extmodelfield", "id,extmodelid,extfield",
                new QFilter[]{new QFilter("extmodelid", QCP.equals, LongUtil.toLong(extModelId))
                        .and("extfield", QCP.in, extIds)});
        List<Long> extfields = extModeFields.stream().map(field -> field.getLong("extfield")).collect(Collectors.toList());

        // If two members share an id, the first one is kept.
        Map<Long, DynamicObject> extMemberMap = extMembers.stream().filter(member -> extfields.contains(member.getLong("id"))).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        List<String> relasPair = saveData(tmp, extModel, sheet, calValueTable, extMemberMap);
        if (deleteInfo != null && deleteInfo.isClearExtData()) {
            dealDeleteDatas(calValueTable, extMemberMap, relasPair, deleteInfo, dataModel, tmp);
        }
    }


    /**
     * Collects ids of existing records to delete from four sources: every saved relation against
     * each listed ext, every mapped member against each listed relation, each listed relation
     * against each listed ext, and each failed cell's account and relation. Each match is also
     * logged.
     */
    private void dealDeleteDatas(Table<String, String, Object> calValueTable, Map<Long, DynamicObject> extMemberMap,
                                 List<String> relasPair, InvSheetDeleteInfo deleteInfo, String dataModel, DynamicObject tmp) {
        List<Long> deleteIds = new ArrayList<>(10);
        List<Object> deleteExts = deleteInfo.getDeleteExts();
        List<Object> deleteRelas = deleteInfo.getDeleteRelas();
        List<Object> deleteCells = deleteInfo.getDeleteCells();
        String tempNumber = tmp.getString(NUMBER);
        relasPair.forEach(rela -> {
            deleteExts.forEach(accountId -> {
                DynamicObject dynamicObject = extMemberMap.get(LongUtil.toLong(accountId));
                // An ext id with no mapped member is logged with an empty account number but is
                // still deleted if a record exists.
                String accountNumber = dynamicObject == null ? "" : dynamicObject.getString(NUMBER);
                getExtDataId(calValueTable, deleteIds, String.valueOf(accountId), rela, tempNumber, dataModel, accountNumber);
            });
        });
        extMemberMap.entrySet().forEach(ext ->
                {
                    DynamicObject value = ext.getValue();
                    Long accountId = value.getLong("id");
                    deleteRelas.forEach(rela -> {
                        String accountNumber = value.getString(NUMBER);
                        getExtDataId(calValueTable, deleteIds, String.valueOf(accountId), (String) rela, tempNumber, dataModel, accountNumber);
                    });
                }
        );
        deleteRelas.forEach(rela -> {
            deleteExts.forEach(ext -> {
                DynamicObject dynamicObject = extMemberMap.get(LongUtil.toLong(ext));
                String accountNumber = dynamicObject == null ? "" : dynamicObject.getString(NUMBER);
                getExtDataId(calValueTable, deleteIds, String.valueOf(ext), (String) rela, tempNumber, dataModel, accountNumber);
            });
        });
        deleteCells.forEach(cell -> {
            Object accountId = ((Map<?, ?>) cell).get("p1");
            DynamicObject dynamicObject = extMemberMap.get(LongUtil.toLong(accountId));
            String accountNumber = dynamicObject == null ? "" : dynamicObject.getString(NUMBER);
            getExtDataId(calValueTable, deleteIds, String.valueOf(accountId), String.valueOf(((Map<?, ?>) cell).get("p2")), tempNumber, dataModel, accountNumber);
        });
        // Nothing is deleted when no queued account and relation pair has a stored record.
        if (!deleteIds.isEmpty()) {
            InvExtDataServiceHelper.deleteDataBySaveInfo(deleteIds);
        }
    }

    /**
     * Walks every value cell and turns each filled cell into an extended-data column grouped by
     * packed relation key, reusing existing record ids or taking new ones. Save groups are flushed
     * in batches. Returns the distinct relation keys seen, including those whose cells held no
     * value.
     */
    private List<String> saveData(DynamicObject tmp, DynamicObject extModel, Sheet sheet, Table<String, String, Object> calValueTable, Map<Long, DynamicObject> extMemberMap) {
        String tplNumber = tmp.getString(NUMBER);
        String extGroup = extModel.getString("extendsgroup.number");
        String dataModel = extModel.getString("number");
        Supplier<Pair<InvEDSaveComInfo, List<EDColumn>>> invEDSaveComInfoSupplier = () -> Pair.onePair(new InvEDSaveComInfo(ctx.getModelShowNum(), extGroup, dataModel), new ArrayList<>(16));
        // 按投资关系分批保存，每出现新的投资关系时切换保存对象
        Set<String> relasPair = new HashSet<>(16);
        Set<InvEDSaveComInfo> invEDSaveComInfos = new HashSet<>(16);


        CurrentInvEDSaveComInfo saveComInfoCache = new CurrentInvEDSaveComInfo();
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, tmp.getLong("id")));
        GlobalIdDistributer idDistributer = new GlobalIdDistributer();
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            String unitOrg = (String) orgCell.getUserObject(NUMBER);
            String shareholder = (String) shareholderCell.getUserObject(NUMBER);
            String investOrg = (String) investedCell.getUserObject(NUMBER);
            // Cells without unit, shareholder or investee numbers, or whose formula failed, are
            // neither saved nor counted as relations.
            if (Objects.isNull(unitOrg) || Objects.isNull(shareholder) || Objects.isNull(investOrg)
                    || Objects.nonNull(valueCell.getUserObject("formula_fail"))) {
                return;
            }
            String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
            // Cells without a stored relation type fall back to the template's default type.
            relationType = relationType == null ? PaperTemplateService.getDefaultRelationTypeNumber(tmp.getLong("id")) : relationType;
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            String packRelaKeyEid = InvElimSpreadGenerateService.packRelaKeyEid(unitOrg, shareholder, investOrg, relationType, categorized);
            // Set.add is true only for a relation key seen for the first time, and that starts a
            // new save object; rows of a relation that reappears later in the walk are added to
            // whichever save object is current.
            saveAndRefreshCache(relasPair.add(packRelaKeyEid), invEDSaveComInfos, saveComInfoCache, invEDSaveComInfoSupplier);
            InvEDSaveComInfo edSaveComInfo = saveComInfoCache.getInvEDSaveComInfo();
            List<EDColumn> edColumns = saveComInfoCache.getEdColumnList();
            edSaveComInfo.addfixedDimension("Scenario", ctx.getScenariodNum());
            edSaveComInfo.addfixedDimension("Year", ctx.getFyNum());
            edSaveComInfo.addfixedDimension("Period", ctx.getPeriodNum());
            edSaveComInfo.setRelationType(relationType);
            edSaveComInfo.setCategorized(categorized);
            edSaveComInfo.setUnitOrg(unitOrg);
            edSaveComInfo.setSharehold(shareholder);
            edSaveComInfo.setInvestOrg(investOrg);
            edSaveComInfo.setTemplateNumber(tplNumber);
            String accNumber = (String) accCell.getUserObject(NUMBER);
            Object accountId = accCell.getUserObject("id");
            DynamicObject accDy = extMemberMap.get(accountId);
            Object value = valueCell.getValue();
            // Dimension fields are already set on the save object before this check, so a relation
            // whose cells are all empty still has header data but no columns.
            if (accNumber == null || accDy == null || value == null || accountId == null) {
                return;
            }
            String accDatatype = accDy.getString("datatype");
            // Numeric values are normalised: non-numbers become null, more than 19 integer digits
            // become zero, and more than 15 decimals round half up, e.g. 1.23456789012345678
            // becomes 1.234567890123457 with trailing zeros stripped.
            if ("numext".equals(InvExtDataSaveService.getValueField(accDatatype))) {
                BigDecimal newVal = InvestUtils.convertToBigDecimal(value);
                if (newVal == null) {
                    value = null;
                } else {
                    int precision = InvestUtils.getIntegerDigits(newVal);
                    if (precision > 19) {
                        newVal = BigDecimal.ZERO;
                    } else if (newVal.scale() > 15) {
                        newVal = newVal.setScale(15, RoundingMode.HALF_UP);
                    }
                    value = newVal.stripTrailingZeros();
                }
            }
            EDColumn edColumn = new EDColumn(accNumber, accDatatype, value);
            edColumns.add(edColumn);
            // An existing record for this account and relation keeps its id so the save updates
            // it; otherwise a new id is taken.
            Object id = calValueTable.get(String.valueOf(accountId), packRelaKeyEid);
            if (Objects.isNull(id)) {
                id = idDistributer.getLongId();
            }
            edColumn.setId(LongUtil.toLong(id));
            // The record id is kept on the cell so the saved sheet links each value to its
            // extended-data row.
            valueCell.setUserObject("eid", LongUtil.toLong(id));
            // The columns array is rebuilt from the growing list on every cell, so the save object
            // always holds every column seen so far for its relation.
            edSaveComInfo.setCols(edColumns.toArray(new EDColumn[0]));
            invEDSaveComInfos.add(edSaveComInfo);

            logServer.logSheetDataSave(edSaveComInfo, edColumn, valueCell);

        });
        // Flushes what remains after the walk; earlier flushes happen in saveAndRefreshCache.
        saveAndClearIfTrue(invEDSaveComInfos, !invEDSaveComInfos.isEmpty());

        return Lists.newArrayList(relasPair);
    }

    /**
     * On a new relation key, installs a new save object and column list, then flushes the pending
     * set once it holds exactly 100 objects; the flush happens before the new object is added to
     * the set.
     */
    private void saveAndRefreshCache(boolean changeRelation, Set<InvEDSaveComInfo> invEDSaveComInfos, CurrentInvEDSaveComInfo saveComInfoCache, Supplier<Pair<InvEDSaveComInfo, List<EDColumn>>> function) {
        if (changeRelation) {
            Pair<InvEDSaveComInfo, List<EDColumn>> pair = function.get();
            saveComInfoCache.setInvEDSaveComInfo(pair.p1);
            saveComInfoCache.setEdColumnList(pair.p2);
            saveAndClearIfTrue(invEDSaveComInfos, invEDSaveComInfos.size() == 100);
        }
    }

    /**
     * Saves all pending objects in one call and empties the set so they are not saved twice.
     */
    private void saveAndClearIfTrue(Collection<InvEDSaveComInfo> invEDSaveComInfos, boolean isSave) {
        if (isSave) {
            InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
            extDataSaveService.saveData(Lists.newArrayList(invEDSaveComInfos));
            invEDSaveComInfos.clear();
        }
    }

    /**
     * Adds the stored record id for the account and relation to the delete list and logs the
     * removal; pairs without a stored record are ignored.
     */
    private void getExtDataId(Table<String, String, Object> calValueTable, List<Long> deleteIds, String extId, String relaStr,
                              String tempNumber, String dataModel, String accountNumber) {
        Object id = calValueTable.get(extId, relaStr);
        if (Objects.nonNull(id)) {
            deleteIds.add((Long) id);
            logServer.logSheetDataRemove(tempNumber, dataModel, accountNumber, relaStr);
        }
    }

    /**
     * Adds model, scenario, year and period filters to the given builder, so the caller's builder
     * is changed.
     */
    private DynamicObjectCollection getInvRelas(String entityName, List<String> selectFields, QFBuilder qfBuilder) {
        qfBuilder.add("model", QCP.equals, ctx.getModelId());
        qfBuilder.add("scenario", QCP.equals, ctx.getScenarioId());
        qfBuilder.add("year", QCP.equals, ctx.getFyId());
        qfBuilder.add("period", QCP.equals, ctx.getPeriodId());
        return QueryServiceHelper.query(entityName, String.join(",", selectFields), qfBuilder.toArray());
    }

    /**
     * 筛选实际需要生成底稿的模板：
     * 启用且已生效的模板，
     * 当前组织下已有非自动生成底稿的模板除外
     *
     * @param data 模板
     */

    private void fliterTemplate(List<DynamicObject> data) {
        List<DynamicObject> usedTemplates = new ArrayList<>(16);
        needCreateTemps = new ArrayList<>(16);
        Map<Long, DynamicObject> sheets = new HashMap<>(16);
        List<Long> temppks = new ArrayList<>();
        data.forEach(template -> {
            if (template.getString("status").equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())) {
                usedTemplates.add(template);
            }
            temppks.add(template.getLong("id"));
        });
        // Existing sheets are looked up for all distributed templates, enabled or not, against the
        // entity's base member.
        QFilter sheetFilter = new QFilter("template", "in", temppks);
        sheetFilter.and(new QFilter("entity", QCP.equals, TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId())));
        sheetFilter.and(new QFilter("model", QCP.equals, ctx.getModelId()));
        sheetFilter.and(new QFilter("scenario", QCP.equals, ctx.getScenarioId()));
        sheetFilter.and(new QFilter("year", QCP.equals, ctx.getFyId()));
        sheetFilter.and(new QFilter("period", QCP.equals, ctx.getPeriodId()));
        DynamicObjectCollection sheetInfos = QueryServiceHelper.query("bcm_invlimsheetentity",
                "id,from,template", new QFilter[]{sheetFilter});
        // 按模板记录已有底稿
        sheetInfos.forEach(sheet -> {
            // When a template has several sheets, the one read last decides whether it counts as
            // manual.
            sheets.put(sheet.getLong("template"), sheet);
        });

        // 过滤掉未生效版本
        Set<Long> effectiveTmpls = PaperTemplateHelper.queryEffectiveTmpls(ctx.getModelId(), ctx.getFyId(),
                ctx.getPeriodId(), usedTemplates.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        // Templates without an effective version for the context period are dropped before the
        // manual-sheet check.
        usedTemplates.removeIf(e -> !effectiveTmpls.contains(e.getLong("id")));

        for (DynamicObject template : usedTemplates) {
            if (sheets.containsKey(template.getLong("id")) &&
                    (!sheets.get(template.getLong("id")).getString("from").equals(SheetStatusEnum.AUTO.status()))) {
                if (!idCheck(template.getLong("id"))) {
                    continue;
                }
            }
            needCreateTemps.add(template);
        }
    }

    /**
     * 检查标识
     *
     * @param templateId 模板 ID
     * @return boolean
     */
    public boolean idCheck(long templateId) {
        // Always false here, so no template with a manual sheet is regenerated.
        return false;
    }

    /**
     * 收集所有需要删除的扩展维度
     *
     * @param modelAcc2Relations key 数据模型，value map[key 科目，value 出现的投资关系]
     */
    public void collectDelExtendDataByModelAcc2Relation(Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations) {
        // Selects extended-data rows of the context whose data model and account appear in the
        // collected map, then keeps only rows whose unit, shareholder, investee, relation type and
        // categorisation match a relation recorded for that model and account.
        delExtendDataPKs = new HashSet<>(16);
        QFilter filter4Extend = new QFilter("modelnumber", "=", ctx.getModelShowNum());
        filter4Extend.and("scenario", "=", ctx.getScenariodNum());
        filter4Extend.and("year", "=", ctx.getFyNum());
        filter4Extend.and("period", "=", ctx.getPeriodNum());
        filter4Extend.and("org", "=", ctx.getOrgUnitNumber());
        filter4Extend.and("datamodel", "in", modelAcc2Relations.keySet());

        Set<String> allAcc = new HashSet<>(16);
        modelAcc2Relations.forEach((k, v) -> {
            allAcc.addAll(v.keySet());
        });
        // Accounts from all data models are combined in one filter, so the exact model and account
        // match is made per row below.
        filter4Extend.and("account", "in", allAcc);

        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_extenddata_inv", "id,account,relationtype,entity,org,internalcompany,datamodel,categorized,templatenumber", filter4Extend.toArray(), null);
        try {
            ds.forEachRemaining(p -> {
                long id = p.getLong("id");
                String account = p.getString("account");
                String relationType = p.getString("relationtype");
                String org = p.getString("org");
                String shareholder = p.getString("internalcompany");
                String invested = p.getString("entity");
                String dataModel = p.getString("datamodel");
                String categorized = p.getString("categorized");
                Map<String, Set<InvShareRelationInfo>> acc2Relations = modelAcc2Relations.getOrDefault(dataModel, Collections.emptyMap());

                Set<InvShareRelationInfo> relations = acc2Relations.getOrDefault(account, Collections.emptySet());
                // The stored internalcompany field holds the shareholder and entity the investee,
                // matching the argument order of InvShareRelationInfo.
                if (relations.contains(new InvShareRelationInfo(org, shareholder, invested, relationType, categorized))) {
                    delExtendDataPKs.add(id);

                    String templateNumber = p.getString("templatenumber");
                    logServer.logSheetDataRemove(templateNumber, dataModel, account, shareholder, invested, relationType, categorized);

                }
            });
        } finally {
            ds.close();
        }
    }

    /**
     * 根据底稿模板收集需要删除的底稿生成的调整分录
     *
     * @param tempPks 模板 PK
     */
    public void collectDelEntryByTempPks(List<Long> tempPks) {
        // Selects adjustment entries generated from sheets whose template is among the given ids,
        // limited to the context's scenario, year and period, the unit numbers of
        // getOrgUnitNumbers and the current processes.
        List<String> orgUnitNumbers = getOrgUnitNumbers();
        QFBuilder tempQF = new QFBuilder("extend", QCP.in, tempPks);
        tempQF.add("scenario", QCP.equals, ctx.getScenarioId());
        tempQF.add("year", QCP.equals, ctx.getFyId());
        tempQF.add("period", QCP.equals, ctx.getPeriodId());
        tempQF.add("entity.number", QCP.in, orgUnitNumbers);
        tempQF.add("process", QCP.in, getProcesses());
        tempQF.add("sourcetype", QCP.equals, ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
        delEntryPks = new HashSet<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust",
                "id,extend,sourcetype", tempQF.toArray(), null);
        try {
            ds.forEachRemaining(p -> {
                delEntryPks.add(p.getLong("id"));
            });
        } finally {
            ds.close();
        }
    }

    /**
     * When the context's organisation number equals the not-found node's number, the units are
     * read from the sheets listed for deletion, skipping nulls and repeats; otherwise only the
     * context unit is used.
     */
    private List<String> getOrgUnitNumbers() {
        String orgUnitNumber = ctx.getOrgUnitNumber();
        if (IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(orgUnitNumber)) {
            return QueryServiceHelper.query("bcm_invlimsheetentity", "entity.number", new QFBuilder("id", "in", paper2DeleteIds).toArray()).stream()
                    .map(dy -> dy.getString("entity.number")).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        }
        return Lists.newArrayList(orgUnitNumber);
    }

    /**
     * 收集所有需要删除的底稿数据及相关的扩展 key 信息
     *
     * @param tempPks            收集到的底稿对应的模板 PK
     * @param modelAcc2Relations key 数据模型，value map[key 科目，value 出现的投资关系]
     * @param delLimSheetPks     指定删除的底稿，为空时按当前上下文删除自动生成的底稿
     */
    public void collectDelSheetAndTempModelAccRelation(List<Long> tempPks, Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations, Collection<Long> delLimSheetPks) {
        QFBuilder qfBuilder = new QFBuilder();
        if (delLimSheetPks != null && !delLimSheetPks.isEmpty()) {
            qfBuilder.add("id", "in", delLimSheetPks);
        } else {
            qfBuilder.add("model", QCP.equals, ctx.getModelId());
            qfBuilder.and("scenario", QCP.equals, ctx.getScenarioId());
            qfBuilder.and("year", QCP.equals, ctx.getFyId());
            qfBuilder.and("period", QCP.equals, ctx.getPeriodId());
            qfBuilder.and("entity.number", QCP.equals, ctx.getOrgUnitNumber());
            qfBuilder.and("from", QCP.equals, SheetStatusEnum.AUTO.status());
            qfBuilder.and("template.process.number", QCP.in, getProcesses());
        }
        DynamicObjectCollection invLimSheets = QueryServiceHelper.query("bcm_invlimsheetentity",
                "id,from,template,template.number,template.extdimid.number,template.invrelationtype,data", qfBuilder.toArray());
        delSheetPks = new HashSet<>(invLimSheets.size());
        invLimSheets.forEach(invLimSheet -> {
            // With templateList filtering active, sheets of other templates are neither deleted
            // nor used for data cleanup.
            if (!isInvestGenWay && CollectionUtils.isNotEmpty(templateList)
                    && !templateList.contains(invLimSheet.getString("template.number"))) {
                return;
            }
            delSheetPks.add(invLimSheet.getLong("id"));
            long templateId = invLimSheet.getLong("template");
            // Template ids are added once per sheet, so the list can repeat an id.
            tempPks.add(templateId);
            String data = invLimSheet.getString("data");
            if (data != null) {
                String dataModel = invLimSheet.getString("template.extdimid.number");
                Map<String, Set<InvShareRelationInfo>> acc2Relations = modelAcc2Relations.computeIfAbsent(dataModel, k -> new HashMap<>(16));

                SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(data);
                Sheet sheet = spreadManager.getBook().getSheet(0);
                InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId));
                Set<String> extAccNumbers = new HashSet<>(sheet.getMaxRowCount());
                iteratorService.iterationAccCell((accCell) -> {
                    String number = (String) accCell.getUserObject(NUMBER);
                    if (number != null) {
                        extAccNumbers.add(number);
                    }
                });
                // A sheet without a relation count still gets deleted and its template recorded,
                // but no extended data is queued for it.
                if (sheet.getUserObject("inv_relation_count") == null) {
                    return;
                }
                int floatCount = (int) sheet.getUserObject("inv_relation_count");

                Set<InvShareRelationInfo> relations = new HashSet<>(floatCount);
                // Relation cells without a stored type use the template default, the same fallback
                // saveData applied when the values were written.
                iteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
                    String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                    relationType = relationType == null ? PaperTemplateService.getDefaultRelationTypeNumber(templateId) : relationType;
                    String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                    String unitOrg = (String) orgCell.getUserObject(NUMBER);
                    String shareholder = (String) shareholderCell.getUserObject(NUMBER);
                    String investedOrg = (String) investedCell.getUserObject(NUMBER);
                    InvShareRelationInfo invLimSheetRelation = new InvShareRelationInfo(unitOrg, shareholder, investedOrg,
                            relationType, categorized);
                    relations.add(invLimSheetRelation);
                });

                // Every account on the sheet is paired with every relation on it, so each account
                // and relation cell is a candidate for deletion.
                extAccNumbers.forEach(acc -> {
                    Set<InvShareRelationInfo> invLimSheetRelations = acc2Relations.computeIfAbsent(acc,
                            k -> new HashSet<>(relations.size()));
                    invLimSheetRelations.addAll(relations);
                });
            }
        });
    }

    /**
     * 正常状态下删除底稿及底稿分录
     *
     * @param paperIds 指定删除的底稿 ID，为空时删除当前上下文中自动生成的底稿
     */
    public void deletePaperNormal(Collection<Long> paperIds) {
        // The ids are stored first because getOrgUnitNumbers reads them; sheets are collected
        // before entries and extended data because those steps use the template ids and relations
        // found there.
        paper2DeleteIds = paperIds;
        List<Long> tempPks = new ArrayList<>(16);
        Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations = new HashMap<>(16);
        collectDelSheetAndTempModelAccRelation(tempPks, modelAcc2Relations, paper2DeleteIds);
        collectDelEntryByTempPks(tempPks);
        collectDelExtendDataByModelAcc2Relation(modelAcc2Relations);
        deletePaperAndEntry();
    }

    /**
     * Deletes sheets, extended data and adjustment entries in a new transaction; any exception
     * rolls all three back and is rethrown, and empty or null id sets skip their step.
     */
    public void deletePaperAndEntry() {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (delSheetPks != null && !delSheetPks.isEmpty()) {
                    BusinessDataWriter.delete("bcm_invlimsheetentity", new QFilter[]{new QFilter("id", QCP.in, delSheetPks)});
                }

                if (delExtendDataPKs != null && !delExtendDataPKs.isEmpty()) {
                    BusinessDataWriter.delete("bcm_extenddata_inv", new QFilter[]{new QFilter("id", QCP.in, delExtendDataPKs)});
                }

                if (delEntryPks != null && !delEntryPks.isEmpty()) {
                    AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimPaperGenerateService.deletePaperAndEntry", ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), delEntryPks.stream().collect(Collectors.toList()));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Reports success for callers that use the delete methods without generatePaper.
     */
    public void saveLog() {
        // 记录异步日志
        logServer.successLogAsync();
    }


    /**
     * Manual rules are those with neither run-on-open nor run-on-save set; for any other non-empty
     * type the type code is itself used as the boolean field that must be true.
     */
    public DynamicObjectCollection getTemplateAssignRule(List<Long> templateGroupIds, String property) {
        QFilter filter = new QFilter("papertemplate.group", "in", templateGroupIds);
        if (StringUtils.isNotEmpty(property)) {
            if (InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode().equals(property)) {
                filter.and("execwhenopen", QCP.equals, false);
                filter.and("execwhensave", QCP.equals, false);
            } else {
                filter.and(property, QCP.equals, true);
            }
        }
        return QueryServiceHelper.query("bcm_brallocateentity", "bizrule.id,execwhenopen,execwhensave,papertemplate,papertemplate.group", new QFilter[]{filter});
    }

    /**
     * 按工序对模板进行分组。
     * <p>
     * 分组后map的key为工序的number。
     *
     * @param templates 模板集
     * @return map key为工序number，value为此工序下的多个template对象
     */
    private Map<String, List<DynamicObject>> getTemplateGroup(List<DynamicObject> templates) {
        // Templates without a process number are dropped, so they never generate a sheet.
        Map<String, List<DynamicObject>> templateGroup = templates.stream()
                .filter(tpl -> Objects.nonNull(tpl.getString("process.number")))
                .collect(Collectors.groupingBy(tpl -> tpl.getString("process.number")));
        return templateGroup;
    }

    /**
     * 构建关系类型和模板之间的关联
     *
     * @return {@link Map<Long, List<DynamicObject>>}
     */
    private Map<Long, List<DynamicObject>> buildTemp2Relation() {
        // Loads the relation-type entries of the templates to generate; templates without entries
        // get no map key.
        Set<Long> tempIds = needCreateTemps.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        String selectFields = String.join(",", "id", "invrelationtype");
        DynamicObject[] query = BusinessDataServiceHelper.load("bcm_papertemplate", selectFields, new QFBuilder("id", QCP.in, tempIds).toArray());
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        for (DynamicObject tmp : query) {
            tmp.getDynamicObjectCollection("invrelationtype").forEach(rela -> {
                result.computeIfAbsent(tmp.getLong("id"), a -> Lists.newArrayList()).add(rela);
            });
        }
        return result;
    }

    /**
     * Mutable holder for the save object and column list of the current relation, needed because
     * the iteration lambda cannot reassign local variables.
     */
    static class CurrentInvEDSaveComInfo {
        private InvEDSaveComInfo invEDSaveComInfo;
        private List<EDColumn> edColumnList;

        public void setInvEDSaveComInfo(InvEDSaveComInfo invEDSaveComInfo) {
            this.invEDSaveComInfo = invEDSaveComInfo;
        }

        public void setEdColumnList(List<EDColumn> edColumnList) {
            this.edColumnList = edColumnList;
        }

        public InvEDSaveComInfo getInvEDSaveComInfo() {
            return invEDSaveComInfo;
        }

        public List<EDColumn> getEdColumnList() {
            return edColumnList;
        }
    }


    /**
     * User-object key cleared on sheets generated without relations, together with NEWDATA.
     */
    public static final String NEWDATA_2_0 = "NEWDATA_2.0";

    public static final String NEWDATA = "NEWDATA";
}
