package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Set;

/**
 * Permission checks of the current user on one model.
 */
public interface PermissionService {

    /** Whether the current user administers the model, which lifts all member checks. */
    boolean isAdmin();

    /** The members, among the given ones of the dimension, that the current user may read or write. */
    Set<Long> matchReadOrWritePermMembers(long dimensionId, String entityNum, Collection<Long> memberIds);

    /** Whether the current user may read or write the member of the dimension. */
    boolean hasWriteOrReadPerm(Long dimensionId, Long memberId);

    /** The members, among the given ones of the dimension, that the current user may write. */
    Set<Long> matchWritePermMembers(long dimensionId, String entityNum, Collection<Long> memberIds);
}
