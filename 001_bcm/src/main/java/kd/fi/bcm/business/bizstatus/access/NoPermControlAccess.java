package kd.fi.bcm.business.bizstatus.access;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A cell is stopped when the current user has no permission on one of its members: the member is in
 * a permission class the user was given no permission on. The owner of the model has permission on
 * every member.
 */
public class NoPermControlAccess extends AbstractBizStatusAccess {

    private boolean isModelOwner;

    /**
     * Member entity -> ids of the members the user has no permission on.
     */
    private final Map<String, Set<Long>> noPermIds = new HashMap<>(16);

    public NoPermControlAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        // Read once per query. The current user id must parse as a long.
        isModelOwner = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // The owner is never stopped, and no permission map is read.
        if (isModelOwner) {
            return false;
        }
        String modelNum = _ctx.getQueryCommandInfo().getModelNumber();
        for (Map.Entry<String, String> dimAndMember : comb.entrySet()) {
            String entityName = MemberReader.getEntityNumberByDim(modelNum, dimAndMember.getKey());
            // Cached per member entity for the life of this access, so dimensions sharing an
            // entity read their permissions once. The permission map must hold a NOPERM entry,
            // since copying a null list fails.
            Set<Long> ids = noPermIds.computeIfAbsent(entityName, k -> new HashSet<>(PermClassEntityHelper.getPermissionMap(k,
                    String.valueOf(getModelId()), RequestContext.get().getUserId()).get(PermClassEnum.NOPERM.getValue())));
            if (ids.contains(getMember(dimAndMember.getKey(), dimAndMember.getValue()).getId())) {
                // The first member without permission stops the cell; the remaining members are
                // not checked.
                return true;
            }
        }
        return false;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode();
    }
}
