package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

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
        String key = "effectiveOrg|" + modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + mergeOrgId;
        return ThreadCache.get(key, () -> {
            Map<String, List<Long>> result = new HashMap<>(16);
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeOrgId);
            for (IDNumberTreeNode child : mergeNode.getAllChildren()) {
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
        return queryEffectiveOrgMapCache(modelId, scenarioId, yearId, periodId, mergeOrgId).getOrDefault(orgNumber, new ArrayList<>(0));
    }

    /**
     * The first org with the number that takes part in the merge org's consolidation in the
     * context's version; the not-found node when none does.
     */
    public static IDNumberTreeNode queryEffectiveOrgNode(AbstractContext ctx, Long mergeOrgId, String orgNumber) {
        List<Long> orgIds = queryEffectiveOrgList(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), mergeOrgId, orgNumber);
        return orgIds.isEmpty() ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findEntityMemberById(ctx.getModelId(), orgIds.get(0));
    }

    /**
     * Whether the org takes part in the merge org's consolidation in the version.
     */
    public static boolean checkOrgAccessFromPath(Long modelId, Long scenarioId, Long fyId, Long periodId, Long mergeOrgId, Long orgId) {
        return queryEffectiveOrgMapCache(modelId, scenarioId, fyId, periodId, mergeOrgId).values().stream().anyMatch(ids -> ids.contains(orgId));
    }

    /**
     * The change-type members of the model, keyed by number.
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        Map<String, ChangeTypeModel> result = new HashMap<>(16);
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
        String fy = PeriodUtils.trans2SpecificFy(modelNum, curYear, fyNum).orElse(fyNum);
        String period = PeriodUtils.trans2SpecificPeriod(modelNum, curPeriod, periodNum, true).orElse(periodNum);
        return Pair.onePair(fy, period);
    }
}
