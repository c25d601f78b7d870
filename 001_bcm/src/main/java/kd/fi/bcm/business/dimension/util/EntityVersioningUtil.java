package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * Org versions: which orgs stand in the merge structure of a version.
 */
public class EntityVersioningUtil {

    private EntityVersioningUtil() {
    }

    /**
     * The given orgs that stand in the model's org tree, as id -> number; ids the tree does not
     * hold are dropped.
     */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        for (Long orgId : orgIds) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(param.getModelId(), orgId);
            // Compared by identity with the reader's not-found node.
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                result.put(orgId, org.getNumber());
            }
        }
        // A parent's long number is a prefix of its children's, so parents enter the dictionary
        // before their children. Each id is looked up in the reader again.
        if (param.isOpenSortedDictionary()) {
            result.keySet().stream().map(id -> MemberReader.findEntityMemberById(param.getModelId(), id))
                    .sorted(Comparator.comparing(IDNumberTreeNode::getLongNumber))
                    .forEach(org -> param.getSortedDictionary().put(org.getId(), org.getNumber()));
        }
        return result;
    }

    /**
     * The day the model opens: the first day of its begin period (month "beginperiod", 1 when
     * empty) in its earliest fiscal year (year members numbered "FY" + year); null when the model
     * has no year yet.
     */
    public static Date getModelBeginDate(long modelId) {
        Integer firstYear = null;
        for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "number",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String number = fy.getString("number");
            // Only "FY" followed by exactly four digits counts: FY2023 and FY2021 give 2021.
            if (number != null && number.matches("FY\\d{4}")) {
                int year = Integer.parseInt(number.substring(2));
                firstYear = firstYear == null ? year : Math.min(firstYear, year);
            }
        }
        if (firstYear == null) {
            return null;
        }
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "beginperiod",
                new QFilter[]{new QFilter("id", "=", modelId)});
        String beginPeriod = model == null ? null : model.getString("beginperiod");
        // beginperiod must hold a month number, or a NumberFormatException is thrown. For example,
        // "4" with first year 2021 gives 1 April 2021.
        int month = beginPeriod == null || beginPeriod.trim().isEmpty() ? 1 : Integer.parseInt(beginPeriod.trim());
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time, so the date is midnight of that day in the default time
        // zone.
        calendar.clear();
        // Calendar months count from 0, hence month - 1.
        calendar.set(firstYear, month - 1, 1);
        return calendar.getTime();
    }

    /**
     * The orgs grouped by number (a shared org stands once under each parent it is shared to), in
     * the dictionary's order: number -> ids.
     */
    public static Map<String, List<Long>> sortOrgByChangeType(String modelNum, String mergeNumber, Set<Long> orgIds,
            Map<Long, String> sortedDictionary) {
        Map<String, List<Long>> result = new LinkedHashMap<>(16);
        // The dictionary's order is kept. Ids missing from either the dictionary or orgIds are
        // left out.
        sortedDictionary.forEach((id, number) -> {
            if (orgIds.contains(id)) {
                // Ids with the same number share one list, such as a shared org under two parents.
                result.computeIfAbsent(number, k -> new ArrayList<>(2)).add(id);
            }
        });
        return result;
    }

    /**
     * The model row the version filters read: id, number, beginperiod.
     */
    public static DynamicObject getModelFilter(Long modelId) {
        return QueryServiceHelper.queryOne("bcm_model", "id,number,beginperiod", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    /**
     * The period member row the version filters read: id, number.
     */
    public static DynamicObject getPeriodFilter(Long periodId) {
        return QueryServiceHelper.queryOne("bcm_periodmembertree", "id,number", new QFilter[]{new QFilter("id", "=", periodId)});
    }

    /**
     * The first (first true) or last day of the period in the fiscal year ("FY2025"; periods
     * "M_M03" or "Q_Q1", any other the whole year); null when the model, year or period is missing.
     */
    public static Date getFilterDay(boolean first, DynamicObject modelDo, String yearNum, DynamicObject periodDo) {
        // The model row is only checked for presence; none of its fields is read.
        if (modelDo == null || periodDo == null || yearNum == null || !yearNum.matches("FY\\d{4}")) {
            return null;
        }
        String period = periodDo.getString("number");
        int firstMonth = 1;
        int months = 12;
        // Month periods: "M_M03" and "M3" both give month 3, one month long.
        if (period != null && period.matches("M(_M)?\\d+")) {
            firstMonth = Integer.parseInt(period.replaceFirst("^\\D+", ""));
            months = 1;
        } else if (period != null && period.matches("Q(_Q)?\\d")) {
            // Quarter periods: "Q_Q2" gives first month (2 - 1) * 3 + 1 = 4, three months long.
            firstMonth = (Integer.parseInt(period.replaceFirst("^\\D+", "")) - 1) * 3 + 1;
            months = 3;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(yearNum.substring(2)), firstMonth - 1, 1);
        if (!first) {
            // The last day is the day before the next period starts: M_M02 in FY2024 gives 29
            // February 2024.
            calendar.add(Calendar.MONTH, months);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar.getTime();
    }

    /**
     * Whether both change types are of the kind ("add": their change is an increase, "disposal": a
     * decrease) among the model's change types, at least one of them defined by the user (not a
     * preset).
     */
    public static boolean checkDefinedChangetype(String beforeChangeType, String changeType, long modelId, String kind) {
        // Any kind other than "add" is read as a decrease.
        String change = "add".equals(kind) ? ChangeEnum.Increase.getIndex() : ChangeEnum.Decrease.getIndex();
        Map<String, ChangeTypeModel> types = InvestServiceHelper.getInvChangetypeModel(modelId);
        ChangeTypeModel before = types.get(beforeChangeType);
        ChangeTypeModel current = types.get(changeType);
        // Both types must exist and match the kind. Two presets together give false, while a
        // preset paired with a user type gives true.
        return before != null && current != null && change.equals(before.change()) && change.equals(current.change())
                && !(before.GetIsdefault() && current.GetIsdefault());
    }

    /**
     * Whether an org's first change may be of the type: the go-live initial add, the new-merger
     * enable, or a change type of the model whose change is an increase.
     */
    public static boolean isNewTypes(String changeType, long modelId) {
        // These two types are allowed without reading the model's change types.
        if (OrgBizChangeTypeEnum.initNewlyAdded.getValue().equals(changeType)
                || OrgBizChangeTypeEnum.newSetMergeEnable.getValue().equals(changeType)) {
            return true;
        }
        ChangeTypeModel type = InvestServiceHelper.getInvChangetypeModel(modelId).get(changeType);
        return type != null && ChangeEnum.Increase.getIndex().equals(type.change());
    }

    /**
     * Drops from the org rows (id, number) those orgs not in force in the period of the fiscal
     * year: an org member whose "effectivedate" falls after the period's last day or whose
     * "expiringdate" falls before its first day (the template versions read the same fields);
     * orgs without dates, and all orgs when the period has no date range, stay.
     */
    public static void filterVersionOrgTree(List<DynamicObject> orgTree, Long modelId, Long yearId, Long periodId,
            Long scenarioId) {
        // An empty list returns before any lookup.
        if (orgTree.isEmpty()) {
            return;
        }
        String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
        DynamicObject modelDo = getModelFilter(modelId);
        DynamicObject periodDo = getPeriodFilter(periodId);
        Date firstDay = getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDay = getFilterDay(false, modelDo, yearNum, periodDo);
        // A period that yields no range keeps every org. This happens with a missing model or
        // period, or a year number not of the form FY plus four digits.
        if (firstDay == null || lastDay == null) {
            return;
        }
        List<Long> ids = new ArrayList<>(orgTree.size());
        orgTree.forEach(org -> ids.add(org.getLong("id")));
        Set<Long> outOfForce = new HashSet<>(4);
        // Dates are read from the member rows. The rows passed in only need an id.
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,effectivedate,expiringdate",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            Date effective = org.getDate("effectivedate");
            Date expiring = org.getDate("expiringdate");
            // Dates are compared as instants against midnight of the first and last day. An
            // effective date at the last day's midnight, or an expiring date at the first day's
            // midnight, still counts as in force.
            if ((effective != null && effective.after(lastDay)) || (expiring != null && expiring.before(firstDay))) {
                outOfForce.add(org.getLong("id"));
            }
        }
        // Orgs whose ids the query did not return stay.
        orgTree.removeIf(org -> outOfForce.contains(org.getLong("id")));
    }
}
