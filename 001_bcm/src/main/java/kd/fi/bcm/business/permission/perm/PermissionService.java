package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Set;

import kd.bos.orm.query.QFilter;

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

    /** A filter on the member field idField that keeps the members the current user may read or write. */
    QFilter getReadOrWritePermFilter(long dimensionId, String entityNum, String idField);

    /** The current user's permissions on the members of the dimension, as packages with a default. */
    PermPackageList getDimPermSet(long dimensionId);

    /** The member numbers, among the given ones of the dimension, that the current user may not read or write. */
    Set<String> matchNoPermMembersByNum(Long dimensionId, String entityNum, Set<String> memberNums);

    /** The member ids, among the given ones of the dimension, that the current user may not read or write. */
    Set<Long> matchNoPermMembers(Long dimensionId, String entityNum, Set<Long> memberIds);

    /** Whether the current user may write the member of the dimension. */
    boolean hasWritePerm(Long dimensionId, long memberId);

    /** Whether the current user may only read the member of the dimension. */
    boolean hasReadPerm(Long dimensionId, long memberId);

    /** Whether the current user may neither read nor write the member of the dimension. */
    boolean hasNoPerm(Long dimensionId, long memberId);
}
