package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;

/**
 * Check-up helpers: the formulas a check-up runs, its processes and currencies, and the keys of the
 * check-ups running now.
 */
public class ChkCheckServiceHelper {

    /** Keys (model|org|scenario|year|period) of the check-ups running now. */
    private static final Set<String> CHECKING_KEYS = ConcurrentHashMap.newKeySet();

    private ChkCheckServiceHelper() {
    }

    /**
     * The organization whose data a check-up reads: the context property "realOrgId" when the run
     * checks on behalf of another member, else the context's organization.
     */
    public static Long getRealOrgId(ICalContext ctx) {
        Long realOrgId = ctx.getProperty("realOrgId");
        // Only a null property falls back to the context's organization; any other value, 0
        // included, is used as given.
        return realOrgId != null ? realOrgId : ctx.getOrgId();
    }

    /**
     * Ids of the model's check formulas with that status; with withTemplateOnly only those that
     * name a template.
     */
    public static List<Long> getAllFormulaIdsByCTX(ICalContext ctx, String status, boolean withTemplateOnly) {
        QFilter filter = new QFilter("model", "=", ctx.getModelId()).and(new QFilter("status", "=", status));
        // A formula can come back in several rows, one per template, so the set keeps each id
        // once, in query order.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid.id", filter.toArray())) {
            // A formula with no template reads as 0 here and is left out when withTemplateOnly is
            // set.
            if (!withTemplateOnly || row.getLong("multitemplate.fbasedataid.id") != 0L) {
                ids.add(row.getLong("id"));
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * The formulas that apply to the context's consolidation scheme (property "cslSchemeId"): those
     * with no scheme, or one of theirs equal to it.
     */
    public static List<DynamicObject> doFilter(ICalContext ctx, DynamicObject[] formulas) {
        Long cslSchemeId = ctx.getProperty("cslSchemeId");
        List<DynamicObject> result = new ArrayList<>(formulas.length);
        for (DynamicObject formula : formulas) {
            DynamicObjectCollection schemes = formula.getDynamicObjectCollection("mulcslscheme");
            // A formula is kept when it has no scheme, or when the context has none (null, or the
            // 0 that a run sets when no scheme is given).
            if (schemes == null || schemes.isEmpty() || cslSchemeId == null || cslSchemeId == 0L
                    || schemes.stream().anyMatch(s -> cslSchemeId.equals(s.getLong("fbasedataid.id")))) {
                result.add(formula);
            }
        }
        return result;
    }

    /**
     * Ids of the enabled formulas the context runs.
     */
    public static Set<Long> getAllFormulaIds(ICalContext ctx) {
        List<Long> ids = getAllFormulaIdsByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex(), false);
        DynamicObject[] formulas = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType());
        // The LinkedHashSet keeps the order of the loaded formulas, so runs go through them in
        // that order.
        return doFilter(ctx, formulas).stream().map(f -> f.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The total process a process's check-up status rolls up to: the parent of a child process, the
     * process itself when it is a total; the not-found member's id (0) otherwise.
     */
    public static long findTotalProcess(String modelNum, long processId) {
        IDNumberTreeNode process = MemberReader.findMemberById(modelNum, "bcm_processmembertree", processId);
        String number = process.getNumber();
        // The child-to-parent map is tried first, so a child process always rolls up to its
        // parent's id in the same model, looked up by number.
        if (ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number)) {
            return MemberReader.findProcessMemberByNum(modelNum, ParamConstant.CHILD_PROCESS_2_PARENT.get(number)).getId();
        }
        if (ParamConstant.MERGE_STATUS_PROCESS.contains(number)) {
            return process.getId();
        }
        return IDNumberTreeNode.NotFoundTreeNode.getId();
    }

    /**
     * The key of one organization's check-up in one period.
     */
    public static String generateKey(String modelNum, String orgNum, String scenarioNum, String yearNum, String periodNum) {
        // The key holds numbers, not ids: the parts "M", "O", "S", "Y", "P" give "M|O|S|Y|P".
        return String.format("%s|%s|%s|%s|%s", modelNum, orgNum, scenarioNum, yearNum, periodNum);
    }

    /**
     * Whether a check-up with that key is running now.
     */
    public static boolean isKeyValid(String key) {
        // The set is static, so only runs in this JVM are seen.
        return CHECKING_KEYS.contains(key);
    }

    /**
     * Marks the check-up with that key as running.
     */
    public static void addCheckingKey(String key) {
        CHECKING_KEYS.add(key);
    }

    /**
     * The run calls this in a finally block, so the key goes even when the run throws. Removing a
     * key that is absent does nothing.
     */
    public static void removeCheckingKey(String key) {
        CHECKING_KEYS.remove(key);
    }

    /**
     * Whether the context checks the entity currency (given number, or "EC").
     */
    public static boolean isEcCurrency(ICalContext ctx, String ecCurrency) {
        // A context with no currency is neither entity nor parent currency.
        return ctx.getCurrency() != null && (ctx.getCurrency().equals(ecCurrency) || "EC".equals(ctx.getCurrency()));
    }

    /**
     * Whether the context checks the parent currency (given number, or "PC").
     */
    public static boolean isParentCurrency(ICalContext ctx, String pcCurrency) {
        return ctx.getCurrency() != null && (ctx.getCurrency().equals(pcCurrency) || "PC".equals(ctx.getCurrency()));
    }

    /**
     * The reporting-currency processes are not checked when the parent currency is the entity
     * currency: they then hold the same data as the entity-currency ones.
     */
    public static boolean notChkRptProcess(ICalContext ctx) {
        Object ec = ctx.getProperty("ecCurrency");
        // This is true for a root organization, whose parent currency is its own currency. It is
        // false when no entity currency is set.
        return ec != null && ec.equals(ctx.getProperty("pcCurrency"));
    }

    /**
     * Puts the ids of the context's processes into the properties "processIds" (list) and
     * "bp_Number2Id" (number -> id); numbers the model lacks are left out.
     */
    public static void fillProcessIdsByProcessList(ICalContext ctx) {
        List<Long> processIds = new ArrayList<>();
        HashMap<String, Long> bpNumber2Id = new HashMap<>(16);
        // A null list counts as empty, so both properties are still set, both empty.
        List<String> processList = ctx.getProcessList() == null ? new ArrayList<>() : ctx.getProcessList();
        for (String number : processList) {
            IDNumberTreeNode node = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), number);
            // The not-found node is a single shared instance, so an identity comparison is enough.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                processIds.add(node.getId());
                // A number given twice puts its id into the list twice but into the map once.
                bpNumber2Id.put(number, node.getId());
            }
        }
        ctx.setProperty("processIds", processIds);
        ctx.setProperty("bp_Number2Id", bpNumber2Id);
    }
}
