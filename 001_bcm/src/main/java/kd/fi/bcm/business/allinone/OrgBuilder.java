package kd.fi.bcm.business.allinone;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Makes the org nodes of a consolidation run in a scenario, year and period from the entity tree
 * and the orgs' merge control settings (bcm_mergecontrol).
 */
public class OrgBuilder {

    /**
     * Lookups below read the model's member cache with this id.
     */
    private final Long modelId;
    /**
     * Filled once in the constructor; later changes to the merge control rows are not seen by this
     * builder.
     */
    private final Set<Long> noMergeOrgIds = new HashSet<>(16);

    private OrgBuilder(Long modelId, Long scenarioId, Long fyId, Long periodId) {
        this.modelId = modelId;
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", fyId)
                .and("period", "=", periodId).and("isnomerge", "=", Boolean.TRUE);
        // Only the entity column is read; an org with several matching rows is held once.
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergecontrol", "entity", qf.toArray())) {
            noMergeOrgIds.add(row.getLong("entity"));
        }
    }

    /**
     * Each call queries bcm_mergecontrol again; reuse one builder for the nodes of one run.
     */
    public static OrgBuilder build(Long modelId, Long scenarioId, Long fyId, Long periodId) {
        return new OrgBuilder(modelId, scenarioId, fyId, periodId);
    }

    /**
     * The node of the org, without children; a top org (under the root or without a parent) has
     * its own currency as parent currency.
     */
    public OrgNode genOrgNode(Long orgId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        OrgNode node = new OrgNode(org.getId(), org.getNumber());
        node.setEC(org.getCurrency());
        IDNumberTreeNode parent = org.getParent();
        // A child of the "Entity" root takes its own currency as parent currency, like an org
        // without a parent.
        node.setPC(parent == null || "Entity".equals(parent.getNumber()) ? org.getCurrency() : parent.getCurrency());
        node.setLeaf(org.isLeaf());
        node.setSkipMerge(noMergeOrgIds.contains(org.getId()));
        return node;
    }

    /**
     * Adds the nodes of the org's direct children.
     */
    public void extendDirectChildren(OrgNode node) {
        // Children come from genOrgNode without their own children, so this adds one level; call
        // it again on a child to go deeper.
        for (IDNumberTreeNode child : MemberReader.findEntityMemberById(modelId, node.getId()).getChildren()) {
            node.getChildren().add(genOrgNode(child.getId()));
        }
    }
}
