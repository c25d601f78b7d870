package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Services of investment and the consolidation scope.
 */
public class InvestServiceHelper {

    private InvestServiceHelper() {
    }

    /**
     * The orgs that take part in the merge org's consolidation in the period: every member below
     * it, as number -> the ids of the members with that number (a shared org appears under more
     * than one parent). Kept for the current thread.
     */
    public static Map<String, List<Long>> queryEffectiveOrgMapCache(Long modelId, Long scenarioId, Long yearId, Long periodId, Long mergeOrgId) {
        // The key carries every argument so versions and merge orgs never share an entry, but the
        // lambda reads only modelId and mergeOrgId. Scenario, year and period separate cache
        // entries and do not change the members found.
        String key = "effectiveOrg|" + modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + mergeOrgId;
        // Every caller on the thread gets the same map and lists, so none may change them.
        return ThreadCache.get(key, () -> {
            Map<String, List<Long>> result = new HashMap<>(16);
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeOrgId);
            for (IDNumberTreeNode child : mergeNode.getAllChildren()) {
                // A number met a second time, as with a shared org, adds its id to the list
                // already there.
                result.computeIfAbsent(child.getNumber(), k -> new ArrayList<>(2)).add(child.getId());
            }
            return result;
        });
    }

    /**
     * The ids of the orgs with the number that take part in the merge org's consolidation; empty
     * when none does.
     */
    public static List<Long> queryEffectiveOrgList(long modelId, long scenarioId, long yearId, long periodId, long mergeOrgId, String orgNumber) {
        // A found list is the cached one itself. A missing number gets a new empty list on each
        // call.
        return queryEffectiveOrgMapCache(modelId, scenarioId, yearId, periodId, mergeOrgId).getOrDefault(orgNumber, new ArrayList<>(0));
    }

    /**
     * The first org with the number that takes part in the merge org's consolidation in the
     * context's version; the not-found node when none does.
     */
    public static IDNumberTreeNode queryEffectiveOrgNode(AbstractContext ctx, Long mergeOrgId, String orgNumber) {
        List<Long> orgIds = queryEffectiveOrgList(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), mergeOrgId, orgNumber);
        // When the number is shared, only the first id in its list is used.
        return orgIds.isEmpty() ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findEntityMemberById(ctx.getModelId(), orgIds.get(0));
    }

    /**
     * Whether the org takes part in the merge org's consolidation in the version.
     */
    public static boolean checkOrgAccessFromPath(Long modelId, Long scenarioId, Long fyId, Long periodId, Long mergeOrgId, Long orgId) {
        // Matches by id, not number, and scans every list, so the cost grows with the size of the
        // subtree.
        return queryEffectiveOrgMapCache(modelId, scenarioId, fyId, periodId, mergeOrgId).values().stream().anyMatch(ids -> ids.contains(orgId));
    }

    /**
     * The change-type members of the model, keyed by number.
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        Map<String, ChangeTypeModel> result = new HashMap<>(16);
        // When a number occurs in more than one row, the last row read wins.
        for (DynamicObject row : QueryServiceHelper.query("bcm_changetypemembertree", "number,name,change,isdefault", new QFilter("model", "=", modelId).toArray())) {
            result.put(row.getString("number"), new ChangeTypeModel(row.getString("number"), row.getString("name"), row.getString("change"), row.getBoolean("isdefault")));
        }
        return result;
    }

    /**
     * The year and period a formula names made concrete against the current ones (CurrentYear,
     * LastYear, CurrentPeriod); text that names no member is kept as it is.
     */
    public static Pair<String, String> cvtPeriodAndYear(Long modelId, Long scenarioId, Long yearId, Long periodId, String fyNum, String periodNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String curYear = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
        String curPeriod = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
        // Text that is not a relative name, such as a concrete year number, comes back unchanged
        // through orElse.
        String fy = PeriodUtils.trans2SpecificFy(modelNum, curYear, fyNum).orElse(fyNum);
        String period = PeriodUtils.trans2SpecificPeriod(modelNum, curPeriod, periodNum, true).orElse(periodNum);
        return Pair.onePair(fy, period);
    }

    /**
     * Runs the rules of the parameters on the cube (OlapServiceHelper.excuteScript4ReportParams)
     * and fills in their execution records: failed with the engine's reason, or succeeded, and the
     * end time; the records are saved.
     */
    public static void excRule(BizRuleExecParam param, DynamicObject[] records, List<BizRuleExecParam> excuteParams) {
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), excuteParams, ApplicationTypeEnum.CM);
        for (DynamicObject record : records) {
            // Results are keyed by rule id. A rule missing from the result, or with an empty
            // reason, counts as succeeded.
            String reason = result.get(record.getLong("bizrule"));
            if (reason != null && !reason.isEmpty()) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", reason);
            } else {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
            }
            // The end time is in epoch milliseconds and is set per record after the engine has
            // returned.
            record.set("endtime", System.currentTimeMillis());
        }
        SaveServiceHelper.update(records);
    }

    /**
     * Throws when the org's investment data may not be changed in the version: the org is not in
     * the model, it is locked by a versioned quote, or its report is submitted.
     */
    public static void checkOrgAccessible(long modelId, long scenarioId, long fyId, long periodId, long orgId) {
        // The checks run in order and the first failure throws, so only one message is ever
        // reported.
        if (MemberReader.findEntityMemberById(modelId, orgId) == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(ResManager.loadKDString("组织不存在。", "InvestServiceHelper_1", "fi-bcm-business", new Object[0]));
        }
        if (MergeControlHelper.isQuoteLocked(modelId, scenarioId, fyId, periodId, orgId)) {
            throw new KDBizException(ResManager.loadKDString("当前组织未开启版本化。", "InvestServiceHelper_2", "fi-bcm-business", new Object[0]));
        }
        McStatus status = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);
        // A null status means none is recorded, and the org passes.
        if (status != null && status.getFlow().isSubmit()) {
            throw new KDBizException(ResManager.loadKDString("当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。", "InvestServiceHelper_3", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Copies the ratio settings of merge orgs from the source version in the options (sceneId,
     * yearId, periodId) into the target version: the static ratios (bcm_invrelation, not deleted)
     * when "investref" is on, the dynamic ratios (bcm_dynamicstockratio) when "dynamictype" is on.
     * The merge orgs are, by "copyway": "1" the org, "2" the org and the merge orgs below it, "3"
     * every merge org of its tree. The target's rows of those orgs are replaced by the copies.
     */
    public static void periodCopy(Map<String, Object> config, DynamicObject org, Long modelId, Long tarSceneId, Long tarYearId, Long tarPeriodId) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, org.getLong("id"));
        List<Long> orgIds = new ArrayList<>(8);
        orgIds.add(orgNode.getId());
        // String.valueOf makes 3 and "3" match alike. A missing copyway gives "null", which copies
        // only the org itself.
        String copyWay = String.valueOf(config.get("copyway"));
        // For way 2, top stays the org, so the merge orgs gathered are the ones below it.
        IDNumberTreeNode top = orgNode;
        if ("3".equals(copyWay)) {
            while (top.getParent() != null) {
                top = top.getParent();
            }
            // The root is added only when it has children.
            if (!top.isLeaf()) {
                orgIds.add(top.getId());
            }
        }
        if ("2".equals(copyWay) || "3".equals(copyWay)) {
            for (IDNumberTreeNode child : top.getAllChildren()) {
                // Only non-leaf nodes are gathered. The contains check keeps the org itself from
                // being listed twice.
                if (!child.isLeaf() && !orgIds.contains(child.getId())) {
                    orgIds.add(child.getId());
                }
            }
        }
        Object[] source = {config.get("sceneId"), config.get("yearId"), config.get("periodId")};
        Object[] target = {tarSceneId, tarYearId, tarPeriodId};
        // Boolean.TRUE.equals treats an absent or non-Boolean option as off.
        if (Boolean.TRUE.equals(config.get("investref"))) {
            copyRows("bcm_invrelation", "orgunit", modelId, orgIds, source, target, new QFilter("isdelete", "=", "0"));
        }
        if (Boolean.TRUE.equals(config.get("dynamictype"))) {
            copyRows("bcm_dynamicstockratio", "merge", modelId, orgIds, source, target, null);
        }
    }

    /**
     * The version array is read in the order scenario, year, period.
     */
    private static QFilter[] versionFilter(String orgField, Long modelId, List<Long> orgIds, Object[] version, QFilter more) {
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("scenario", "=", version[0]));
        filters.add(new QFilter("year", "=", version[1]));
        filters.add(new QFilter("period", "=", version[2]));
        filters.add(new QFilter(orgField, "in", orgIds));
        if (more != null) {
            filters.add(more);
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The source rows are loaded before the target is deleted, so copying a version onto itself
     * rebuilds its rows from the loaded copies.
     */
    private static void copyRows(String entity, String orgField, Long modelId, List<Long> orgIds, Object[] source, Object[] target, QFilter more) {
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, "id",
                versionFilter(orgField, modelId, orgIds, source, more));
        rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(java.util.Arrays.stream(rows).map(DynamicObject::getPkValue).toArray(),
                kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
        // The target delete takes no extra filter, so static ratio rows already marked deleted are
        // removed as well.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity, versionFilter(orgField, modelId, orgIds, target, null));
        List<DynamicObject> copies = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject copy = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
            kd.bos.org.utils.DynamicObjectUtils.copy(row, copy);
            // Id 0 makes the save add a new row instead of overwriting the source row.
            copy.set("id", 0L);
            copy.set("scenario", target[0]);
            copy.set("year", target[1]);
            copy.set("period", target[2]);
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
