package kd.fi.bcm.formplugin.util;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Conversions between member and dimension objects.
 */
public class ObjectConvertUtils {

    /**
     * The template member of a member tree node: id, number, name and long number.
     */
    public static Member toMember(IDNumberTreeNode node) {
        // Only these four fields are copied.
        Member member = new Member();
        member.setId(node.getId());
        member.setNumber(node.getNumber());
        member.setName(node.getName());
        member.setLongNumber(node.getLongNumber());
        return member;
    }

    /**
     * The spread dimension of a template dimension: known by its number, keyed by its member entity.
     */
    public static IDimension toIDimension(Dimension dimension) {
        // The dimension number fills both of the first two arguments.
        return new kd.fi.bcm.spread.model.Dimension(dimension.getNumber(), dimension.getNumber(),
                dimension.getMemberEntityNumber());
    }

    /**
     * The spread member of a template member in the given spread dimension (with its id when it has one).
     */
    public static DimMember toDimMember(Member member, IDimension dimension) {
        // The third argument is always null.
        DimMember dimMember = new DimMember(member.getName(), member.getNumber(), null, dimension);
        // An id of 0 counts as no id. The spread member then keeps the id it was built with.
        if (member.getId() != 0L) {
            dimMember.setId(member.getId());
        }
        return dimMember;
    }
}
