/*
 * Builds the member tree for a dimension member selector on top of a shared dynamic tree builder,
 * created through the static get factory. For a list of member long numbers, it resolves each
 * member within the parameter's model and dimension and collects the ids of every ancestor. Each
 * member's parent chain is walked up to the root, and the ids go into one set as strings.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseDynamicTreeBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.jetbrains.annotations.NotNull;

public class BcmMemberTreeBuilder extends BaseDynamicTreeBuilder {

    public static BcmMemberTreeBuilder get(@NotNull AbstractMemberF7Parameter f7Parameter){
        return new BcmMemberTreeBuilder(f7Parameter);
    }

    protected BcmMemberTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /**
     * 获取全部父节点id
     */
    protected Set<String> getAllParentIdSetByLongNumber(AbstractMemberF7Parameter _f7Param, List<String> longNumberList) {
        // The model number is looked up once per call and reused for every long number.
        String modelNumber = MemberReader.findModelNumberById(_f7Param.getModelId());
        Set<String> parentIds = new HashSet<>();
        longNumberList.forEach(longNumber -> {
            IDNumberTreeNode member = MemberReader.findMemberByLongNumber(modelNumber, _f7Param.getDimensionNumber(), longNumber);
            IDNumberTreeNode parent = member.getParent();
            // Only ancestors are collected, not the member itself. For a member three levels deep,
            // its parent and grandparent ids are added, and the walk stops at the root, whose
            // parent is null.
            while (parent != null) {
                // Because a set is used, siblings add their shared parent only once.
                parentIds.add(String.valueOf(parent.getId()));
                parent = parent.getParent();
            }
        });
        return parentIds;
    }
}
