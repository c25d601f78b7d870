package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

/**
 * One check-up run of an organization in a period: the steps a kind of run (merge, schedule, ...)
 * changes are the protected methods. Each enabled check formula ("left op right", op one of = <> >
 * < >= <=) is calculated for each process of the run; a name in a formula is an account whose value
 * is read from the cube for the organization, scenario, year, period, currency and process (or from
 * the context's own data provider when it has one). Each result is written as a check report
 * (bcm_chkreport) and the template and organization check-up status follows from them.
 */
public abstract class AbstractChkCheckService {

    /**
     * The lazy left group splits at the first operator found. The two-character operators are
     * listed before "=", ">" and "<" so that they match whole: "A>=B" gives A, >=, B, and "A=B=C"
     * gives A, =, "B=C".
     */
    private static final Pattern FORMULA = Pattern.compile("^(.+?)(<>|>=|<=|=|>|<)(.+)$");

    protected AbstractChkCheckService() {
    }

    public CheckResultenum check(CalculateService service) {
        ICalContext ctx = service.get_ctx();
        // The order matters: currencies and ids must be in the context before the processes are
        // chosen by currency, and the key is built from the filled context.
        fillCommonProperty2CTX(ctx);
        valid(ctx);
        fillCurrency(ctx, ctx.getModelId());
        fillProcess(ctx);
        fillReportProcessProperty(ctx);
        String key = ChkCheckServiceHelper.generateKey(ctx.getCubeNumber(), ctx.getOrg(), ctx.getScenario(), ctx.getYear(), ctx.getPeriod());
        // The key is added only once the context is filled, so a failure in those steps leaves no
        // key behind.
        ChkCheckServiceHelper.addCheckingKey(key);
        try {
            beforeCheck(ctx);
            // Deletion comes before the query, so the reports read next are only the kept ones
            // (with a note, or forced to pass). afterCheck skips new reports that match them.
            deleteLastCheckReports(ctx);
            List<DynamicObject> oldReports = queryLeftReports(ctx);
            ChkStatusBuilder csb = new ChkStatusBuilder(ctx);
            Set<Long> formulaIds = ChkCheckServiceHelper.getAllFormulaIds(ctx);
            ctx.setProperty("noFormula", formulaIds.isEmpty());
            DynamicObject[] formulas = BusinessDataServiceHelper.load(formulaIds.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType());
            Map<Long, List<String>> formulaId2Process = ctx.getProperty("report_process");
            Long bpDimId = MemberReader.getDimensionIdByNum(ctx.getModelId(), DimTypesEnum.PROCESS.getNumber());
            Map<String, Long> bpNumber2Id = ctx.getProperty("bp_Number2Id");
            List<DynamicObject> newReports = new ArrayList<>();
            boolean fail = false;
            for (DynamicObject formula : formulas) {
                // When a formula's member range names processes, the formula runs only on those;
                // when it names none, it runs on every process of the run.
                Set<Long> fixBPs = new HashSet<>();
                formula.getDynamicObjectCollection("memberrange").forEach(m -> {
                    // The Long unboxes, so the comparison is by value.
                    if (m.getLong("dimension.id") == bpDimId) {
                        fixBPs.add(m.getLong("memberid"));
                    }
                });
                for (String process : ctx.getProcessList()) {
                    // A process number the model lacks maps to null. It is skipped when a range is
                    // set; otherwise it still runs, and its report gets a null process.
                    if (!fixBPs.isEmpty() && !fixBPs.contains(bpNumber2Id.get(process))) {
                        continue;
                    }
                    String currency = getCurrency(ctx, process);
                    boolean pass = calculate(service, ctx, formula.getString("formula"), process, currency);
                    // One failing formula-process pair makes the whole run FAIL.
                    fail |= !pass;
                    formulaId2Process.computeIfAbsent(formula.getLong("id"), k -> new ArrayList<>()).add(process);
                    csb.collectStatus(formula.getLong("id"), process, pass);
                    newReports.add(newReport(ctx, formula, bpNumber2Id.get(process), currency, pass));
                }
            }
            afterCheck(ctx, csb, newReports, oldReports);
            // NOFORMULA takes precedence over FAIL. When there are formulas but every process is
            // skipped, the result is SUCCESS.
            CheckResultenum result = formulaIds.isEmpty() ? CheckResultenum.NOFORMULA : (fail ? CheckResultenum.FAIL : CheckResultenum.SUCCESS);
            updateMergeChkStatus(ctx, result);
            return result;
        } finally {
            ChkCheckServiceHelper.removeCheckingKey(key);
        }
    }

    /**
     * The properties every run reads: the ids of the organization, scenario, year and period the
     * context names when it was given numbers only, the organization's entity currency
     * ("ecCurrency"), its parent's currency ("pcCurrency", the entity currency for a root) and the
     * consolidation scheme ("cslSchemeId", 0 when none was given).
     */
    protected void fillCommonProperty2CTX(ICalContext ctx) {
        String modelNum = ctx.getCubeNumber();
        // An id already given is kept; a lookup by number happens only when the id is missing.
        if (ctx.getOrgId() == null) {
            ctx.setProperty("orgId", MemberReader.findEntityMemberByNum(modelNum, ctx.getOrg()).getId());
        }
        if (ctx.getScenarioId() == null) {
            ctx.setProperty("scenarioId", MemberReader.findScenaMemberByNum(modelNum, ctx.getScenario()).getId());
        }
        if (ctx.getYearId() == null) {
            ctx.setProperty("yearId", MemberReader.findFyMemberByNum(modelNum, ctx.getYear()).getId());
        }
        if (ctx.getPeriodId() == null) {
            ctx.setProperty("periodId", MemberReader.findPeriodMemberByNum(modelNum, ctx.getPeriod()).getId());
        }
        // Currencies come from the organization whose data is read (realOrgId), which can differ
        // from the context's organization.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
        if (ctx.getProperty("ecCurrency") == null) {
            ctx.setProperty("ecCurrency", org.getCurrency());
        }
        if (ctx.getProperty("pcCurrency") == null) {
            // A root uses its own currency, so for a root notChkRptProcess holds.
            ctx.setProperty("pcCurrency", org.getParent() == null ? org.getCurrency() : org.getParent().getCurrency());
        }
        if (ctx.getProperty("cslSchemeId") == null) {
            // 0 stands for no scheme; doFilter then keeps every formula.
            ctx.setProperty("cslSchemeId", 0L);
        }
    }

    protected void valid(ICalContext ctx) {
    }

    /**
     * The id of the run's currency ("currencyId") when a currency is given.
     */
    protected void fillCurrency(ICalContext ctx, long modelId) {
        if (ctx.getCurrency() != null && ctx.getProperty("currencyId") == null) {
            ctx.setProperty("currencyId", MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), ctx.getCurrency()).getId());
        }
    }

    /**
     * The processes of the run: those given, or else those of its currency; with their ids.
     */
    protected void fillProcess(ICalContext ctx) {
        if (ctx.getProcessList() == null || ctx.getProcessList().isEmpty()) {
            fillProcessListByCurrency(ctx);
        }
        // The set is a copy, so later changes to the process list do not reach it.
        ctx.setProperty("report_process_list", new HashSet<>(ctx.getProcessList()));
        ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
    }

    protected void fillProcessListByCurrency(ICalContext ctx) {
        // With no currency the run takes the reporting-currency processes.
        if (ChkCheckServiceHelper.isEcCurrency(ctx, ctx.getProperty("ecCurrency"))) {
            ctx.setProcessList(ParamConstant.ERptProcess);
        } else {
            ctx.setProcessList(ParamConstant.RptProcess);
        }
    }

    /**
     * Formula id -> the processes it ran on ("report_process"), filled by the run.
     */
    protected void fillReportProcessProperty(ICalContext ctx) {
        ctx.setProperty("report_process", new HashMap<Long, List<String>>(16));
    }

    protected void beforeCheck(ICalContext ctx) {
    }

    /**
     * Removes the organization's reports of the run's processes that carry no note and were not
     * forced to pass: the run writes them anew.
     */
    protected void deleteLastCheckReports(ICalContext ctx) {
        List<QFilter> filters = reportFilters(ctx);
        filters.add(new QFilter("note", "=", ""));
        // The result type is stored as the string of its index, so the comparison is against that
        // string.
        filters.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
        DeleteServiceHelper.delete("bcm_chkreport", filters.toArray(new QFilter[0]));
    }

    /**
     * The currency a process is checked in; null when the run gives none.
     */
    protected String getCurrency(ICalContext ctx, String process) {
        // Overrides can give each process its own currency; the report and the cube read both use
        // the value returned here.
        return ctx.getCurrency();
    }

    /**
     * Saves the new reports (only the failed ones when the global "isOnlySaveFailChk" is set), except
     * where a kept report (with a note, or forced to pass) stands for the same formula and process,
     * then saves the check-up status.
     */
    protected void afterCheck(ICalContext ctx, ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        boolean onlyFail = ConfigServiceHelper.getGlobalBoolParam("isOnlySaveFailChk");
        Set<String> kept = new HashSet<>();
        oldReportAfterCheck.forEach(r -> kept.add(r.getLong("chkformula.id") + "|" + r.getLong("process.id")));
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject report : newReportAfterCheck) {
            boolean pass = String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(report.getString("chkresulttype"));
            // Only failed reports are written when onlyFail is set. A kept report stops any new
            // report with the same formula and process from being saved.
            if ((onlyFail && pass) || kept.contains(report.getLong("chkformula.id") + "|" + report.getLong("process"))) {
                continue;
            }
            toSave.add(report);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        // The reports are saved before the check-up status.
        csb.save();
    }

    protected void updateMergeChkStatus(ICalContext ctx, CheckResultenum chkResult) {
    }

    private List<QFilter> reportFilters(ICalContext ctx) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", ctx.getModelId()));
        filters.add(new QFilter("org", "=", ctx.getOrgId()));
        filters.add(new QFilter("scenario", "=", ctx.getScenarioId()));
        filters.add(new QFilter("year", "=", ctx.getYearId()));
        filters.add(new QFilter("period", "=", ctx.getPeriodId()));
        filters.add(new QFilter("process", "in", ctx.getProperty("processIds")));
        return filters;
    }

    private List<DynamicObject> queryLeftReports(ICalContext ctx) {
        return new ArrayList<>(QueryServiceHelper.query("bcm_chkreport", "id,chkformula.id,process.id,chkresulttype",
                reportFilters(ctx).toArray(new QFilter[0])));
    }

    private DynamicObject newReport(ICalContext ctx, DynamicObject formula, Long processId, String currency, boolean pass) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_chkreport");
        report.set("model", ctx.getModelId());
        report.set("org", ctx.getOrgId());
        report.set("scenario", ctx.getScenarioId());
        report.set("year", ctx.getYearId());
        report.set("period", ctx.getPeriodId());
        report.set("process", processId);
        // A run with no currency writes 0 as the currency id.
        report.set("currency", currency == null ? 0L : MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currency).getId());
        report.set("chkformula", formula);
        report.set("cslscheme", ctx.getProperty("cslSchemeId"));
        report.set("note", "");
        report.set("chkresulttype", String.valueOf((pass ? ChkResultTypeEnum.PASS : ChkResultTypeEnum.UNPASS).getIndex()));
        return report;
    }

    /**
     * Whether the formula holds; a formula that cannot be calculated does not.
     */
    private boolean calculate(CalculateService service, ICalContext ctx, String formula, String process, String currency) {
        // A null or unmatched formula does not hold.
        Matcher matcher = FORMULA.matcher(formula == null ? "" : formula.trim());
        if (!matcher.matches()) {
            return false;
        }
        IExternalDataProvider own = ctx.getExternalDataProvider();
        // A data provider the context brings is used as it is. A CubeProvider is set only for this
        // call and the earlier value (null) is restored in finally, so each process gets its own.
        if (own == null) {
            ctx.setExternalDataProvider(new CubeProvider(ctx, process, currency));
        }
        try {
            Object left = service.singleCalculate(matcher.group(1).trim());
            Object right = service.singleCalculate(matcher.group(3).trim());
            if (!(left instanceof Number) || !(right instanceof Number)) {
                return false;
            }
            // Both sides go through double, so a BigDecimal value is rounded to double precision
            // first; 0.0 and -0.0 compare equal.
            int cmp = BigDecimal.valueOf(((Number) left).doubleValue()).compareTo(BigDecimal.valueOf(((Number) right).doubleValue()));
            switch (matcher.group(2)) {
                case "=":
                    return cmp == 0;
                case "<>":
                    return cmp != 0;
                case ">":
                    return cmp > 0;
                case "<":
                    return cmp < 0;
                case ">=":
                    return cmp >= 0;
                // The pattern admits only six operators, so the default branch is "<=".
                default:
                    return cmp <= 0;
            }
        } finally {
            ctx.setExternalDataProvider(own);
        }
    }

    /**
     * Account values of the run's organization, scenario, year, period, currency and process, summed
     * over the other dimensions; 0 for an account with no value.
     */
    private static class CubeProvider implements IExternalDataProvider {

        private final ICalContext ctx;
        private final String process;
        private final String currency;

        CubeProvider(ICalContext ctx, String process, String currency) {
            this.ctx = ctx;
            this.process = process;
            this.currency = currency;
        }

        @Override
        public Object get(String key) {
            SQLBuilder sql = new SQLBuilder(ctx.getCubeNumber());
            sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            sql.addSelectField(DimTypesEnum.ACCOUNT.getNumber());
            sql.addFilter(DimTypesEnum.ENTITY.getNumber(), ctx.getOrg());
            sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), ctx.getScenario());
            sql.addFilter(DimTypesEnum.YEAR.getNumber(), ctx.getYear());
            sql.addFilter(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriod());
            sql.addFilter(DimTypesEnum.PROCESS.getNumber(), process);
            if (currency != null) {
                sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
            }
            // The key is the account number. Each account read is a separate cube query.
            sql.addFilter(DimTypesEnum.ACCOUNT.getNumber(), key);
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            // Only the first row is read. No row, or a null money value, counts as 0.
            Object value = rs.next() ? rs.getRow().get(FacTabFieldDefEnum.FIELD_MONEY.getField()) : null;
            return value == null ? BigDecimal.ZERO : value;
        }

        @Override
        public boolean containsKey(String key) {
            // Every name a formula uses is taken as an account of the cube.
            return true;
        }
    }
}
