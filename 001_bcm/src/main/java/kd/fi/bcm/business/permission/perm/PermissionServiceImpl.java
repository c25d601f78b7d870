package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * Permission checks of the current user on one model. The model's owner (its creator) is its
 * administrator. No member permissions are withheld from a user here, so every member passes.
 */
public class PermissionServiceImpl implements PermissionService {

    private final long modelId;

    private PermissionServiceImpl(long modelId) {
        this.modelId = modelId;
    }

    public static PermissionService getInstance(long modelId) {
        return new PermissionServiceImpl(modelId);
    }

    @Override
    public boolean isAdmin() {
        return MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), Long.toString(modelId));
    }

    @Override
    public Set<Long> matchReadOrWritePermMembers(long dimensionId, String entityNum, Collection<Long> memberIds) {
        return new HashSet<>(memberIds);
    }

    @Override
    public boolean hasWriteOrReadPerm(Long dimensionId, Long memberId) {
        return !matchReadOrWritePermMembers(dimensionId, null, Collections.singleton(memberId)).isEmpty();
    }

    @Override
    public Set<Long> matchWritePermMembers(long dimensionId, String entityNum, Collection<Long> memberIds) {
        return new HashSet<>(memberIds);
    }
}
