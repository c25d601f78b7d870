/*
 * Turns equity working papers into saved elimination adjustments, and also builds relation keys
 * and reads stored extension data for the same org and version. generate walks the selected papers
 * in order, reports progress, and calls buildAdjusts for each paper. buildAdjusts reads the
 * template's elimination rules and collects, per relation line of the paper's first sheet, a value
 * for each account. It then makes one head with its entry lines per line that yields any non-zero
 * value, and swaps the template's earlier adjustments for the new ones in a transaction of its
 * own. Messages of papers that gave nothing gather in errMsg across calls; getTemp2CalValueTable
 * and the static key builders stand apart from generation.
 */
package kd.fi.bcm.business.invest.sheet;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Generates the elimination entries of an org's equity working papers. Each elimination row of a
 * paper's template (elimentry: the sheet account extfield, the cube account and the direction, 1
 * debit, -1 credit) turns the value of that account on each relation line into an entry line; the
 * lines of one relation line make one adjustment (bcm_rptadjust, source type SHEETINV, extend the
 * template) of the org in the template's process, with the shareholder as entity and the invested
 * company as intercompany of its lines. Generating again replaces the template's earlier
 * adjustments of the org.
 */
public class InvElimSpreadGenerateService {

    /**
     * Joins the five parts of a relation key; a key built by packRelaKey and one built by
     * packRelaKeyEid match only when their five parts, after conversion, are equal.
     */
    private static final String SEPARATOR = "|";

    /**
     * Every head and entry takes its model, scenario, year, period, org and creator from this
     * context.
     */
    private final GenerateContext ctx;
    /**
     * Only the id of each element is read; generate queries each paper anew by that id.
     */
    private final List<DynamicObject> selectedSheets;
    /**
     * A LinkedHashSet keeps messages in first-seen order and drops repeats; it is never cleared,
     * so a second generate call also returns the messages of the first.
     */
    private final Set<String> errMsg = new LinkedHashSet<>(4);
    /**
     * A do-nothing default, so generate can report progress when no observer was set.
     */
    private BiConsumer<String, Integer> observer = (desc, progress) -> { };

    public InvElimSpreadGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId) {
        // With no selected papers, generate makes nothing and returns a count of 0; such an
        // instance still serves getTemp2CalValueTable.
        this(modelId, scenarioId, fyId, periodId, orgId, Collections.emptyList());
    }

    public InvElimSpreadGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, List<DynamicObject> selectedSheets) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, orgId);
        this.selectedSheets = selectedSheets;
    }

    /**
     * Told the progress (description, percent) before each paper.
     */
    public void setObserver(BiConsumer<String, Integer> observer) {
        // The observer must not be null, since generate calls it for every paper without a check.
        this.observer = observer;
    }

    /**
     * Why papers gave no entries.
     */
    public Set<String> getErrMsg() {
        return errMsg;
    }

    /**
     * Generates the entries of the selected papers: the count of adjustments made, the ids of the
     * templates whose papers gave entries, and the messages joined.
     */
    public Tuple<Integer, Set<Long>, String> generate() {
        int count = 0;
        Set<Long> successTemplates = new LinkedHashSet<>(4);
        for (int i = 0; i < selectedSheets.size(); i++) {
            // Only the id of the selected row is used; number, data and template come from the
            // query below.
            long sheetId = selectedSheets.get(i).getLong("id");
            DynamicObject paper = QueryServiceHelper.queryOne("bcm_invlimsheetentity", "id,number,data,template,template.number,template.name,"
                    + "template.process.number,template.spreadtype", new QFilter[]{new QFilter("id", "=", sheetId)});
            // The percent is reached before the paper is worked: with 4 papers it reads 0, 25, 50
            // and 75, so it never reaches 100 here.
            observer.accept(String.format(ResManager.loadKDString("正在生成底稿 %1$s 的分录", "InvElimSpreadGenerateService_1", "fi-bcm-business", new Object[0]),
                    paper == null ? sheetId : paper.getString("number")), (100 * i) / selectedSheets.size());
            // A missing paper is named by its id, since it has no number; a paper without data is
            // skipped in the same way.
            if (paper == null || paper.getString("data") == null) {
                errMsg.add(String.format(ResManager.loadKDString("底稿 %1$s 不存在或没有数据。", "InvElimSpreadGenerateService_2", "fi-bcm-business", new Object[0]), sheetId));
                continue;
            }
            // buildAdjusts both builds and saves; an empty result means nothing was written for
            // this paper.
            List<DynamicObject> heads = buildAdjusts(paper);
            if (heads.isEmpty()) {
                errMsg.add(String.format(ResManager.loadKDString("底稿 %1$s 没有可生成的分录。", "InvElimSpreadGenerateService_3", "fi-bcm-business", new Object[0]), paper.getString("number")));
                continue;
            }
            // Counts adjustment heads, one per relation line that gave at least one entry line,
            // not papers.
            count += heads.size();
            // Several papers of one template add the template id only once.
            successTemplates.add(paper.getLong("template"));
        }
        return Tuple.create(count, successTemplates, String.join("\n", errMsg));
    }

    private List<DynamicObject> buildAdjusts(DynamicObject paper) {
        long templateId = paper.getLong("template");
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_papertemplate", "id,elimentry", new QFilter[]{new QFilter("id", "=", templateId)});
        // A missing template or one without elimination rows gives no entries, and generate
        // records the no-entries message.
        DynamicObjectCollection rules = templates.length == 0 ? null : templates[0].getDynamicObjectCollection("elimentry");
        if (rules == null || rules.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the first sheet of the paper's workbook is read.
        Sheet sheet = JsonSerializerUtil.toSpreadManager(paper.getString("data")).getBook().getSheet(0);
        // The sheet's own spread type wins; the template's is the fallback.
        Object spreadType = sheet.getUserObject("spreadtype") == null ? paper.getString("template.spreadtype") : sheet.getUserObject("spreadtype");
        // relation line (its relation type cell) -> account number -> value
        Map<Cell, Map<String, BigDecimal>> lineValues = new LinkedHashMap<>(8);
        // Holds the shareholder and invested numbers of each line; if a line's cells differ, the
        // last pair seen wins.
        Map<Cell, String[]> lineHeads = new HashMap<>(8);
        // The iterator calls back once per value cell with the cells of its axes; the relation
        // type cell identifies the line.
        new InvPaperSheetIteratorService(sheet, String.valueOf(spreadType)).iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            Object holder = shareholderCell.getUserObject("number");
            Object invested = investedCell.getUserObject("number");
            Object account = accCell.getUserObject("number");
            BigDecimal value = InvestUtils.convertToBigDecimal(valueCell.getValue());
            // A cell missing any of the three numbers, or whose value does not convert to a
            // number, adds nothing; a line with no kept cells gets no head.
            if (holder != null && invested != null && account != null && value != null) {
                lineHeads.put(rltCell, new String[]{holder.toString(), invested.toString()});
                // If one line has the same account twice, the later value replaces the earlier.
                lineValues.computeIfAbsent(rltCell, k -> new HashMap<>(8)).put(account.toString(), value);
            }
        });
        String modelNum = ctx.getModelNum();
        IDNumberTreeNode process = MemberReader.findProcessMemberByNum(modelNum, paper.getString("template.process.number"));
        List<DynamicObject> heads = new ArrayList<>(lineValues.size());
        List<DynamicObject> entries = new ArrayList<>(16);
        // lineValues is a LinkedHashMap, so heads and entries follow the order in which lines were
        // first met on the sheet.
        lineValues.forEach((rltCell, values) -> {
            String[] holderAndInvested = lineHeads.get(rltCell);
            DynamicObject head = newHead(paper, process, holderAndInvested);
            // seq counts entries made for this head plus one, so seq > 1 means at least one entry.
            // Example: rules for accounts A, B, C with values 5, 0 and none give one entry with
            // dseq "1", seq ends at 2 and the head is kept.
            int seq = 1;
            for (DynamicObject rule : rules) {
                BigDecimal value = values.get(rule.getString("extfield"));
                // A rule whose account has no value or a zero value on this line makes no entry.
                if (value == null || value.signum() == 0) {
                    continue;
                }
                entries.add(newEntry(head, rule, value, seq++, process, holderAndInvested));
            }
            if (seq > 1) {
                heads.add(head);
            }
        });
        // When no line gives entries, the earlier adjustments of the template are left in place.
        if (heads.isEmpty()) {
            return heads;
        }
        // The earlier adjustments are those of this template, org, scenario, year and period with
        // the SHEETINV source type.
        List<Long> oldIds = QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("extend", "=", templateId),
                        new QFilter("entity", "=", ctx.getOrgUnitId()), new QFilter("scenario", "=", ctx.getScenarioId()),
                        new QFilter("year", "=", ctx.getFyId()), new QFilter("period", "=", ctx.getPeriodId()),
                        new QFilter("sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue())})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        // requiresNew runs the delete and both saves in a transaction of their own, so they commit
        // or roll back together apart from any caller transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!oldIds.isEmpty()) {
                    AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimSpreadGenerateService.generate", ctx.getModelId(), ctx.getScenarioId(),
                            ctx.getFyId(), ctx.getPeriodId(), oldIds);
                }
                SaveServiceHelper.save(heads.toArray(new DynamicObject[0]));
                // Heads are saved first because each entry's adjust link is switched here from the
                // head object to that head's id.
                entries.forEach(entry -> entry.set("adjust", entry.getDynamicObject("adjust").getLong("id")));
                SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // Marks the transaction for rollback and rethrows, so the caller sees the failure
                // and no partial replacement remains.
                tx.markRollback();
                throw e;
            }
        }
        return heads;
    }

    private DynamicObject newHead(DynamicObject paper, IDNumberTreeNode process, String[] holderAndInvested) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // Example: paper P01 with shareholder A and invested company B gives the number "P01-A-B".
        head.set("number", paper.getString("number") + "-" + holderAndInvested[0] + "-" + holderAndInvested[1]);
        head.set("name", paper.getString("template.name"));
        head.set("model", ctx.getModelId());
        head.set("scenario", ctx.getScenarioId());
        head.set("year", ctx.getFyId());
        head.set("period", ctx.getPeriodId());
        head.set("entity", ctx.getOrgUnitId());
        head.set("process", process.getId());
        // New adjustments start in the saved status.
        head.set("status", RptAdjustStatusEnum.SAVE.status());
        head.set("sourcetype", ElimRptAdjSourceTypeEnum.SHEETINV.getValue());
        head.set("extend", paper.getLong("template"));
        head.set("creator", ctx.getUser());
        return head;
    }

    private DynamicObject newEntry(DynamicObject head, DynamicObject rule, BigDecimal value, int seq, IDNumberTreeNode process, String[] holderAndInvested) {
        String modelNum = ctx.getModelNum();
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        entry.set("adjust", head);
        entry.set("model", ctx.getModelId());
        entry.set("scenario", ctx.getScenarioId());
        entry.set("year", ctx.getFyId());
        entry.set("period", ctx.getPeriodId());
        entry.set("dseq", String.valueOf(seq));
        entry.set("merge", ctx.getOrgUnitId());
        // The shareholder is looked up in the entity dimension and the invested company in the
        // InternalCompany dimension, both by number.
        entry.set("entity", MemberReader.findEntityMemberByNum(modelNum, holderAndInvested[0]).getId());
        entry.set("intercompany", MemberReader.findMemberByNumber(modelNum, "InternalCompany", holderAndInvested[1]).getId());
        entry.set("account", MemberReader.findMemberByNumber(modelNum, "Account", rule.getString("account")).getId());
        entry.set("process", process.getId());
        // Any direction other than "-1", an empty one included, counts as debit. Example: value
        // 100 with direction "-1" gives debit 0, credit 100 and summoney -100.
        boolean debit = !"-1".equals(rule.getString("direction"));
        entry.set("debit", debit ? value : BigDecimal.ZERO);
        entry.set("credit", debit ? BigDecimal.ZERO : value);
        entry.set("summoney", debit ? value : value.negate());
        return entry;
    }

    /**
     * The stored extension data of the org's papers in the data model: account id (as text) x
     * packed relation key (packRelaKeyEid) -> stored row id.
     */
    public Table<String, String, Object> getTemp2CalValueTable(String dataModel) {
        // Rows are account ids as text, columns are packed relation keys, and values are stored
        // row ids.
        Table<String, String, Object> table = HashBasedTable.create();
        QFilter filter = new QFilter("modelnumber", "=", ctx.getModelShowNum())
                .and(new QFilter("datamodel", "=", dataModel))
                .and(new QFilter("scenario", "=", ctx.getScenariodNum()))
                .and(new QFilter("year", "=", ctx.getFyNum()))
                .and(new QFilter("period", "=", ctx.getPeriodNum()))
                .and(new QFilter("org", "=", ctx.getOrgUnitNumber()));
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_extenddata_inv", "id,account,org,internalcompany,entity,relationtype,categorized", filter.toArray());
        // No stored rows: the account lookup is skipped and the empty table is returned.
        if (rows.isEmpty()) {
            return table;
        }
        // Maps the account numbers found in the rows to ids of the model's extension structure; on
        // a duplicate number the first id is kept.
        Map<String, Long> accountIds = QueryServiceHelper.query("bcm_structofextend", "id,number", new QFilter[]{new QFilter("model", "=", ctx.getModelId()),
                        new QFilter("number", "in", rows.stream().map(row -> row.getString("account")).collect(Collectors.toSet()))})
                .stream().collect(Collectors.toMap(row -> row.getString("number"), row -> row.getLong("id"), (v1, v2) -> v1));
        for (DynamicObject row : rows) {
            Long accountId = accountIds.get(row.getString("account"));
            // Rows whose account number has no structure entry are left out.
            if (accountId != null) {
                // The stored relation type is used as it is, so a caller looking up this table
                // builds its column key with packRelaKeyEid.
                table.put(String.valueOf(accountId), packRelaKey(row.getString("org"), row.getString("internalcompany"), row.getString("entity"),
                        row.getString("relationtype"), row.getString("categorized")), row.getLong("id"));
            }
        }
        return table;
    }

    /**
     * The key of a relation: org, shareholder, invested company, relation type and category joined
     * by "|".
     */
    public static String packRelaKey(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        return String.join(SEPARATOR, String.valueOf(unitOrg), String.valueOf(shareholder), String.valueOf(investOrg),
                String.valueOf(relationType), String.valueOf(categorized));
    }

    /**
     * The key under which the extension data of a relation is stored: a holding relation's share
     * type code (D, A, ...) stands as its type code (1, 2, ...), as the data is stored.
     */
    public static String packRelaKeyEid(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        // Converts only under the holding relation category, and only codes the map knows; any
        // other code or category keeps its relation type unchanged.
        InvRelaTypeEnum type = InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)
                ? InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(relationType) : null;
        return packRelaKey(unitOrg, shareholder, investOrg, type == null ? relationType : type.getType(), categorized);
    }

    /**
     * The category of the relation line (relation or change type) its relation type cell carries;
     * a holding relation when it carries none.
     */
    public static String getCategorized(Cell rltCell) {
        // The category is stored on the cell under the simple name of the CatalogEnum class.
        Object categorized = rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
        return Objects.isNull(categorized) ? InvRelationTypeConstant.CatalogEnum.relation.getCode() : categorized.toString();
    }
}
