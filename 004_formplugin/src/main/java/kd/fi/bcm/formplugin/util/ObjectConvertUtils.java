package kd.fi.bcm.formplugin.util;

import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Conversions between member and dimension objects.
 */
public class ObjectConvertUtils {

    /**
     * The template member of a member tree node: id, number, name and long number.
     */
    public static Member toMember(IDNumberTreeNode node) {
        Member member = new Member();
        member.setId(node.getId());
        member.setNumber(node.getNumber());
        member.setName(node.getName());
        member.setLongNumber(node.getLongNumber());
        return member;
    }
}
