package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Member sets of one model that decide whether a member combination may take input.
 */
public class EffectCombChecker {

    private final long modelId;

    /**
     * Loaded on first use and kept for the life of this checker.
     */
    private Set<String> atInputNums;

    private Set<String> ownLogicCTMembers;

    public EffectCombChecker(long modelId) {
        this.modelId = modelId;
    }

    /**
     * The input audit trails: EntityInput and the members below it.
     */
    public Set<String> getAtInputNums() {
        if (atInputNums == null) {
            atInputNums = new HashSet<>(16);
            IDNumberTreeNode input = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "AuditTrail", "EntityInput");
            // A model without EntityInput leaves the set empty. That empty set is cached too, so
            // the lookup is not repeated.
            if (input != IDNumberTreeNode.NotFoundTreeNode) {
                atInputNums.add(input.getNumber());
                input.getAllChildren().forEach(node -> atInputNums.add(node.getNumber()));
            }
        }
        return atInputNums;
    }

    /**
     * The change types that carry their own logic (isownlogic).
     */
    public Set<String> getOwnLogicCTMembers() {
        // Queried once per checker; later changes to the change types are not seen by this
        // instance.
        if (ownLogicCTMembers == null) {
            ownLogicCTMembers = new HashSet<>(16);
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("isownlogic", "=", true));
            QueryServiceHelper.query("bcm_changetypemembertree", "number", filter.toArray())
                    .forEach(row -> ownLogicCTMembers.add(row.getString("number")));
        }
        return ownLogicCTMembers;
    }
}
