/*
 * Asks, per adjustment, the model's permission service whether the current user may write the
 * header's org. The skip flag and administrator rights both return early; otherwise the org id is
 * matched against the write-permitted members of the Entity dimension.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The current user must be allowed to write the adjustment's org, unless the org check is
 * skipped (the caller checks it itself); the model's administrator always passes.
 */
public class AdjustCheckPermValidator extends AbstractValidator {

    private boolean skipOrg;

    /**
     * Returns this so the call can be chained where the validator is added; once set, the flag
     * stays on for every later run of the same instance.
     */
    public AdjustCheckPermValidator setSkipOrg() {
        this.skipOrg = true;
        return this;
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (skipOrg) {
            return;
        }
        PermissionService permService = PermissionServiceImpl.getInstance(getCtx().getModelId());
        if (permService.isAdmin()) {
            return;
        }
        long orgId = DynUtils.getBaseId(adjust, "entity");
        long entityDimId = getCtx().getSctx().getDimensionByNumber("Entity").getId();
        // Only this one org is asked about, so an empty result means the user has no write
        // permission on it.
        if (permService.matchWritePermMembers(entityDimId, "bcm_entitymembertree", Collections.singletonList(orgId)).isEmpty()) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("没有调整分录%s所属组织的写权限。", "AdjustCheckPermValidator_0", "fi-bcm-business"), adjust.getString("number")));
        }
    }
}
