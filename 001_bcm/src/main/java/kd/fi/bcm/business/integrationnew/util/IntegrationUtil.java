package kd.fi.bcm.business.integrationnew.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;

/**
 * 集成工具：方案的适用范围、汇率转换设置和单维映射的读取。
 */
public class IntegrationUtil {

    /**
     * Target member number that stands for every member.
     */
    private static final String ALL = "*";
    /**
     * Target member number that excludes the source member.
     */
    private static final String IGNORE = "IGNORE";

    /**
     * Removes from schemes those that do not apply to the scenario or to the year and period: a
     * scheme applies to the scenarios of its scenario entry (none: every scenario) and from its
     * begin year/period up to its end year/period (an empty bound is open). Year and period numbers
     * compare in their natural order (FY2024, M01).
     */
    public static void filterSchemeByScenarioAndDate(Long modelId, String scenarioNum, String periodNum, String yearNum,
                                                     List<Long> schemes) {
        // Returns early, so no query is made with an empty id list.
        if (schemes.isEmpty()) {
            return;
        }
        // Schemes of other models return no rows, so they are removed below.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "in", schemes));
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_isscheme",
                "id,scenarioentry.scenario.number,beginyear.number,beginperiod.number,endyear.number,endperiod.number",
                new QFilter[]{filter});
        Map<Long, Set<String>> scenarios = new HashMap<>(16);
        Map<Long, DynamicObject> dates = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // Several rows can share an id, one per scenario entry, so their scenarios are
            // gathered into one set per scheme.
            Set<String> nums = scenarios.computeIfAbsent(row.getLong("id"), k -> new LinkedHashSet<>());
            String scen = row.getString("scenarioentry.scenario.number");
            // A row without a scenario adds nothing. A scheme whose set stays empty applies to
            // every scenario.
            if (scen != null && !scen.isEmpty()) {
                nums.add(scen);
            }
            // The dates are header fields and are the same on every row of a scheme, so keeping
            // the last row is enough.
            dates.put(row.getLong("id"), row);
        }
        // For example, "FY2024" + "M03" gives "FY2024M03". The comparison is a plain string
        // compare, so period numbers need equal width (M03, not M3).
        String date = yearNum + periodNum;
        schemes.removeIf(id -> {
            DynamicObject row = dates.get(id);
            // A scheme that returned no row, such as one from another model, is removed.
            if (row == null) {
                return true;
            }
            Set<String> nums = scenarios.get(id);
            if (!nums.isEmpty() && !nums.contains(scenarioNum)) {
                return true;
            }
            String begin = bound(row.getString("beginyear.number"), row.getString("beginperiod.number"));
            String endPeriod = row.getString("endperiod.number");
            String end = bound(row.getString("endyear.number"), endPeriod);
            // Without an end period the end bound is a year alone, so only the year is compared.
            // "FY2024M03" compared with "FY2024" is greater and would exclude the scheme during
            // its own last year.
            String endDate = endPeriod == null || endPeriod.isEmpty() ? yearNum : date;
            // A begin bound without a period is a year alone: "FY2024M01" compared with "FY2024"
            // is greater, so every period of the begin year passes.
            return begin != null && date.compareTo(begin) < 0 || end != null && endDate.compareTo(end) > 0;
        });
    }

    private static String bound(String year, String period) {
        // An empty year makes the bound open (null). A null period leaves the bound as the year
        // alone.
        if (year == null || year.isEmpty()) {
            return null;
        }
        return year + (period == null ? "" : period);
    }

    /**
     * The orgs of the model that have a rate-conversion setting (bcm_israteconvert).
     */
    public static List<Long> getRateOrgIdList(Long modelId) {
        // The LinkedHashSet drops orgs that have several settings and keeps the query order.
        Set<Long> ids = new LinkedHashSet<>();
        QueryServiceHelper.query("bcm_israteconvert", "org", new QFilter[]{new QFilter("model", "=", modelId)})
                .forEach(row -> ids.add(row.getLong("org")));
        return new ArrayList<>(ids);
    }

    /**
     * Puts on the entity the currencies that the rate conversion of the org converts the scheme's
     * data into: its settings for that scheme and those for every scheme (no scheme), by currency
     * number.
     */
    public static void saveRateSchemeCurrency2IntEntity(IntegrateEntity intEntity, Long schemeId, String orgNum) {
        QFilter filter = new QFilter("model", "=", intEntity.getModel().p1).and(new QFilter("org.number", "=", orgNum));
        List<Pair<Long, String>> currencies = new ArrayList<>();
        // Ordered by currency number, so addOrgSchemePair hands the currencies out in that order.
        QueryServiceHelper.query("bcm_israteconvert", "scheme,currency.id,currency.number", new QFilter[]{filter}, "currency.number")
                .stream().filter(row -> row.getLong("scheme") == 0L || schemeId.equals(row.getLong("scheme")))
                .forEach(row -> currencies.add(Pair.onePair(row.getLong("currency.id"), row.getString("currency.number"))));
        // Replaces any earlier list. An empty result leaves the next pair in the task currency.
        intEntity.setCurrency4Rate(currencies);
    }

    /**
     * Reads the single-member maps (bcm_issinglemap) of the schemes whose target dimension is the
     * given one: p1 lists, per target member number or "*" (every member), the schemes that map onto
     * it; p2 lists, per source member number, the schemes that map it to IGNORE. A scheme without a
     * map on the dimension takes every member, so it is listed under "*".
     */
    public static Pair<Map<String, List<Long>>, Map<String, List<Long>>> filterSingleMapMems(Long dimId, List<Long> schemeIds,
                                                                                            List<String> memberNums) {
        Map<String, List<Long>> allowed = new HashMap<>(16);
        Map<String, List<Long>> excluded = new HashMap<>(16);
        Set<Long> mapped = new LinkedHashSet<>();
        // With no schemes nothing is queried, and both maps stay empty.
        if (!schemeIds.isEmpty()) {
            QFilter filter = new QFilter("schemeid", "in", schemeIds).and(new QFilter("targdim", "=", dimId));
            for (DynamicObject row : QueryServiceHelper.query("bcm_issinglemap", "schemeid,srcmembnumber,targmembnumber",
                    new QFilter[]{filter})) {
                Long schemeId = row.getLong("schemeid");
                mapped.add(schemeId);
                String target = row.getString("targmembnumber");
                // IGNORE is tested first, and its map is keyed by the source member, not the
                // target.
                if (IGNORE.equals(target)) {
                    add(excluded, row.getString("srcmembnumber"), schemeId);
                } else if (ALL.equals(target) || memberNums.contains(target)) {
                    add(allowed, target, schemeId);
                }
            }
        }
        // The LinkedHashSet visits each scheme once, in the order given.
        for (Long schemeId : new LinkedHashSet<>(schemeIds)) {
            if (!mapped.contains(schemeId)) {
                add(allowed, ALL, schemeId);
            }
        }
        return Pair.onePair(allowed, excluded);
    }

    private static void add(Map<String, List<Long>> map, String key, Long schemeId) {
        List<Long> ids = map.computeIfAbsent(key, k -> new ArrayList<>());
        // Keeps each scheme only once per member.
        if (!ids.contains(schemeId)) {
            ids.add(schemeId);
        }
    }

    /** Source fields a ledger balance line carries as such, not as auxiliary members. */
    private static final Set<String> BALANCE_FIELDS = new HashSet<>(Arrays.asList("AccountView", "ChangeType",
            "Currency", "AccountBookType", "Entity", "Period"));

    /**
     * The id of the scheme's simple dimension mapping from the source Currency field to the Currency
     * dimension, whose member mappings convert original currencies; 0 when the scheme has none.
     */
    public static Long getDefinedToCurrencyMap(IIntegrateContext ctx) {
        QFilter filter = new QFilter("scheme", "=", ctx.getSchema().p1).and(new QFilter("mappedtype", "=", "1"));
        for (DynamicObject map : QueryServiceHelper.query("bcm_isdimmap",
                "id,isdimmapsrcentry.srcdimension.number,isdimmaptargentry.tagdimension.number", filter.toArray())) {
            if ("Currency".equals(map.getString("isdimmapsrcentry.srcdimension.number"))
                    && "Currency".equals(map.getString("isdimmaptargentry.tagdimension.number"))) {
                return map.getLong("id");
            }
        }
        // Absence is 0, not null, so callers compare the result with 0L.
        return 0L;
    }

    /**
     * The scheme's source fields that a balance line carries as auxiliary members: p1 those under
     * assgrp, p2 those under comassist (comassist1, comassist2).
     */
    public static Pair<Set<String>, Set<String>> getBaseEntity(IIntegrateContext ctx) {
        Set<String> asst = new HashSet<>(8);
        Set<String> comassist = new HashSet<>(2);
        for (DynamicObject ent : QueryServiceHelper.query("bcm_isbaseentlist", "number",
                new QFilter("scheme", "=", ctx.getSchema().p1).toArray())) {
            String number = ent.getString("number");
            // The comassist fields are tested first, so they never land in the assgrp set.
            if ("comassist1".equals(number) || "comassist2".equals(number)) {
                comassist.add(number);
            } else if (!BALANCE_FIELDS.contains(number)) {
                asst.add(number);
            }
        }
        return Pair.onePair(asst, comassist);
    }

    /**
     * The auxiliary source fields (as getBaseEntity) that a simple dimension mapping of the scheme
     * maps.
     */
    public static Pair<Set<String>, Set<String>> getAsstInSingle(IIntegrateContext ctx) {
        Set<String> single = new HashSet<>(8);
        QFilter filter = new QFilter("scheme", "=", ctx.getSchema().p1).and(new QFilter("mappedtype", "=", "1"));
        QueryServiceHelper.query("bcm_isdimmap", "isdimmapsrcentry.srcdimension.number", filter.toArray())
                .forEach(map -> single.add(map.getString("isdimmapsrcentry.srcdimension.number")));
        Pair<Set<String>, Set<String>> base = getBaseEntity(ctx);
        // retainAll changes only the new sets that getBaseEntity just built.
        base.p1.retainAll(single);
        base.p2.retainAll(single);
        return base;
    }

    /**
     * Adds the milliseconds since startTime to the time the step has used in this collection, kept
     * in the context's custom parameter "timeUse" (step -> milliseconds).
     */
    public static void addTimeUse(IIntegrateContext ctx, Long startTime, String step) {
        @SuppressWarnings("unchecked")
        Map<String, Long> timeUse = (Map<String, Long>) ctx.getCustomParam("timeUse");
        // The map is created on the first timed step and kept in the context, so later calls add
        // to it.
        if (timeUse == null) {
            timeUse = new HashMap<>(8);
            ctx.putCustomParam("timeUse", timeUse);
        }
        // Repeated timings of one step are summed: 120 ms and then 80 ms gives 200.
        timeUse.merge(step, System.currentTimeMillis() - startTime, Long::sum);
    }

    /**
     * The source organization the ledger is read for: the source member the collected org is mapped
     * from in the Entity member mappings ("orgid", "orgnumber"); with a "*" mapping the org itself.
     */
    public static Map<String, Object> getSrcOrgProfitCenter(IIntegrateContext ctx, SingleMapModel singleMapModel) {
        // Needs buildTar for the Entity dimension first. Otherwise both lookups are null and this
        // throws.
        Pair<Long, String> src = singleMapModel.getSrc("Entity", ctx.getOrg().p2);
        // When there is only a "*" mapping, the collected org is read as its own source.
        if (src == null && singleMapModel.getSrc("Entity", ALL) != null) {
            src = ctx.getOrg();
        }
        if (src == null) {
            throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "组织“%s”没有维护在维度成员映射中。", "IntegrationUtil_0", "fi-bcm-business", new Object[0]), ctx.getOrg().p2));
        }
        Map<String, Object> org = new HashMap<>(4);
        org.put("orgid", src.p1);
        org.put("orgnumber", src.p2);
        return org;
    }
}
