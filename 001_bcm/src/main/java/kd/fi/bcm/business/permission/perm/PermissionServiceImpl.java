package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Permission checks of the current user on one model. The model's owner (its creator) is its
 * administrator. The dimension permission set (getDimPermSet) comes from the permission classes
 * of the members; matchReadOrWritePermMembers (and, as a query filter, getReadOrWritePermFilter)
 * keeps the members that set does not deny, matchWritePermMembers those it gives READWRITE,
 * matchNoPermMembersByNum the numbers it denies.
 */
public class PermissionServiceImpl implements PermissionService {

    private final long modelId;

    private PermissionServiceImpl(long modelId) {
        this.modelId = modelId;
    }

    public static PermissionService getInstance(long modelId) {
        // A new instance on each call, with nothing cached; every check below builds the
        // dimension's permission set again.
        return new PermissionServiceImpl(modelId);
    }

    @Override
    public boolean isAdmin() {
        // The current user is read from the request context on each call.
        return MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), Long.toString(modelId));
    }

    @Override
    public Set<Long> matchReadOrWritePermMembers(long dimensionId, String entityNum, Collection<Long> memberIds) {
        // Members not listed in any package read as the default set in getDimPermSet, so they
        // pass.
        return membersWith(dimPermSet(dimensionId), memberIds, perm -> perm != PermEnum.NOPERM);
    }

    @Override
    public boolean hasWriteOrReadPerm(Long dimensionId, Long memberId) {
        // A null dimension reads as dimension 0. entityNum plays no part in the match.
        return !matchReadOrWritePermMembers(dimensionId == null ? 0L : dimensionId, null, Collections.singleton(memberId)).isEmpty();
    }

    @Override
    public Set<Long> matchWritePermMembers(long dimensionId, String entityNum, Collection<Long> memberIds) {
        return membersWith(dimPermSet(dimensionId), memberIds, perm -> perm == PermEnum.READWRITE);
    }

    @Override
    public QFilter getReadOrWritePermFilter(long dimensionId, String entityNum, String idField) {
        PermPackageList perms = getDimPermSet(dimensionId);
        Set<Long> listed = new HashSet<>();
        perms.getList().forEach(permPackage -> listed.addAll(permPackage.getPermSet()));
        // Only listed members can be denied, because an unlisted one reads as the READWRITE
        // default. For example, packages READONLY{1} and NOPERM{2,3} exclude just 2 and 3.
        Set<Long> denied = membersWith(perms, listed, perm -> perm == PermEnum.NOPERM);
        // When nothing is denied, the filter only requires idField to be set, so every member row
        // passes.
        return denied.isEmpty() ? new QFilter(idField, "is not null", null) : new QFilter(idField, "not in", denied);
    }

    /**
     * One package per permission the user was given on the permission classes of the dimension's
     * members (PermClassEntityHelper, on the dimension's member entity); members without a class
     * keep READWRITE, the default.
     */
    @Override
    public PermPackageList getDimPermSet(long dimensionId) {
        PermPackageList perms = new PermPackageList(modelId);
        // Set before any package is added. When the dimension is not found, the set is returned as
        // is, so every member reads READWRITE.
        perms.setDefaultPerm(PermEnum.READWRITE);
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter("id", "=", dimensionId).toArray());
        if (dimension == null) {
            return perms;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(dimension.getString("membermodel"),
                Long.toString(modelId), Long.toString(RequestContext.get().getCurrUserId()));
        // One package per permission value present; a value with no members adds no package.
        for (PermClassEntityHelper.PermClassEnum perm : PermClassEntityHelper.PermClassEnum.values()) {
            if (map.containsKey(perm.getValue())) {
                PermPackage permPackage = new PermPackage();
                // Maps the class value onto PermEnum by position: "1" takes the first constant,
                // "2" the second, "3" the third. Reordering either enum changes every permission.
                permPackage.setPerm(PermEnum.values()[Integer.parseInt(perm.getValue()) - 1]);
                permPackage.setPermSet(new HashSet<>(map.get(perm.getValue())));
                perms.getList().add(permPackage);
            }
        }
        return perms;
    }

    @Override
    public Set<String> matchNoPermMembersByNum(Long dimensionId, String entityNum, Set<String> memberNums) {
        PermPackageList perms = getDimPermSet(dimensionId);
        // Numbers not found in the model's dimension are left out, and so are found members with
        // any permission other than NOPERM.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimensionId)).and(new QFilter("number", "in", memberNums));
        Set<String> noPerm = new HashSet<>();
        for (DynamicObject member : QueryServiceHelper.query(entityNum, "id,number", filter.toArray())) {
            if (perms.getPermEnum(member.getLong("id")) == PermEnum.NOPERM) {
                noPerm.add(member.getString("number"));
            }
        }
        return noPerm;
    }

    @Override
    public Set<Long> matchNoPermMembers(Long dimensionId, String entityNum, Set<Long> memberIds) {
        return membersWith(dimPermSet(dimensionId), memberIds, perm -> perm == PermEnum.NOPERM);
    }

    /** The dimension's permission set; no dimension reads as dimension 0, which has no packages. */
    private PermPackageList dimPermSet(Long dimensionId) {
        return getDimPermSet(dimensionId == null ? 0L : dimensionId);
    }

    /** The members whose permission in the permission set is one the test keeps. */
    private static Set<Long> membersWith(PermPackageList perms, Collection<Long> memberIds, Predicate<PermEnum> kept) {
        Set<Long> members = new HashSet<>(memberIds);
        // Works on a copy, so the caller's collection is never changed.
        members.removeIf(memberId -> !kept.test(perms.getPermEnum(memberId)));
        return members;
    }

    /** The member's permission from the dimension's packages (getDimPermSet). */
    private PermEnum getMemberPerm(Long dimensionId, long memberId) {
        // Each call builds the whole permission set of the dimension for one member.
        return dimPermSet(dimensionId).getPermEnum(memberId);
    }

    @Override
    public boolean hasWritePerm(Long dimensionId, long memberId) {
        return getMemberPerm(dimensionId, memberId) == PermEnum.READWRITE;
    }

    @Override
    public boolean hasReadPerm(Long dimensionId, long memberId) {
        // True only for READONLY; a READWRITE member gives false here.
        return getMemberPerm(dimensionId, memberId) == PermEnum.READONLY;
    }

    @Override
    public boolean hasNoPerm(Long dimensionId, long memberId) {
        return getMemberPerm(dimensionId, memberId) == PermEnum.NOPERM;
    }
}
