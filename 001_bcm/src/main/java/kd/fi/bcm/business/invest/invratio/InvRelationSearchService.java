package kd.fi.bcm.business.invest.invratio;

import java.util.Set;

import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Which merge orgs an ownership operation may touch.
 */
public class InvRelationSearchService {

    private InvRelationSearchService() {
    }

    /** Removes from the set the orgs the current user may neither read nor write. */
    public static void dealNoPermOrg(Set<Long> orgIds, long modelId) {
        PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
        // An empty set or an admin leaves the set unchanged.
        if (orgIds.isEmpty() || permissionService.isAdmin()) {
            return;
        }
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        // The set is changed in place: orgs absent from the permitted members are dropped.
        orgIds.retainAll(permissionService.matchReadOrWritePermMembers(dimensionId, "bcm_entitymembertree", orgIds));
    }

    /**
     * Removes from the set the orgs that are not merge nodes (members with no org below them),
     * which hold no ownership settings of their own.
     */
    public static void getEffectiveEntity(Set<Long> orgIds, long modelId, long scenarioId, Long yearId, long periodId) {
        orgIds.removeIf(id -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, id);
            // Orgs not found in the model are removed as well as leaves.
            return node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.isLeaf();
        });
    }
}
