/*
 * Collects the inputs of a report status query. The constructors chain: the nine-argument one
 * first runs the six-argument one and then adds the single organization, user and templates, and
 * the eight-argument one calls it. The fixed context (model, scenario, year, period, currency) is
 * final, while the organizations and the two check flags can change afterwards through setters.
 */
package kd.fi.bcm.business.template.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Which report statuses TemplateUtil.getCommitReportCount reads: the model, the organizations
 * (one, or a set), the scenario, year, period and currency, the user whose template permission
 * applies and the templates to look at (null: the ones distributed to each organization).
 */
public class RightVersionTemplateParams {

    private final long modelId;
    /**
     * Starts as an empty set so the single-organization constructors can add to it; setOrgIds
     * replaces the set with the caller's own, so later changes through the getter then change the
     * caller's set.
     */
    private Set<Long> orgIds = new HashSet<>(16);
    private final long sceneId;
    private final long yearId;
    private final long periodId;
    /**
     * A Long, unlike the other ids, so it may be null.
     */
    private final Long currencyId;
    private Long userId;
    private Set<Long> templateIds;
    private boolean unCheckUserPerm;
    /**
     * Both flags default to false; unCheckUserPerm can be set through a constructor, while
     * unCheckTplDisOrg is set only through its setter.
     */
    private boolean unCheckTplDisOrg;

    /**
     * For a set of organizations given by setOrgIds, without a user.
     */
    public RightVersionTemplateParams(long modelId, long sceneId, long yearId, long periodId, Long currencyId,
            boolean unCheckUserPerm) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.unCheckUserPerm = unCheckUserPerm;
    }

    public RightVersionTemplateParams(long modelId, long orgId, long sceneId, long yearId, long periodId,
            Long currencyId, Long userId, Set<Long> templateIds) {
        // Passes false for unCheckUserPerm, so this form leaves that flag unset.
        this(modelId, orgId, sceneId, yearId, periodId, currencyId, userId, templateIds, false);
    }

    public RightVersionTemplateParams(long modelId, long orgId, long sceneId, long yearId, long periodId,
            Long currencyId, Long userId, Set<Long> templateIds, boolean unCheckUserPerm) {
        this(modelId, sceneId, yearId, periodId, currencyId, unCheckUserPerm);
        this.orgIds.add(orgId);
        this.userId = userId;
        this.templateIds = templateIds;
    }

    public long getModelId() {
        return modelId;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public long getSceneId() {
        return sceneId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getUserId() {
        return userId;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public boolean isUnCheckUserPerm() {
        return unCheckUserPerm;
    }

    public void setUnCheckUserPerm(boolean unCheckUserPerm) {
        this.unCheckUserPerm = unCheckUserPerm;
    }

    public boolean isUnCheckTplDisOrg() {
        return unCheckTplDisOrg;
    }

    public void setUnCheckTplDisOrg(boolean unCheckTplDisOrg) {
        this.unCheckTplDisOrg = unCheckTplDisOrg;
    }
}
