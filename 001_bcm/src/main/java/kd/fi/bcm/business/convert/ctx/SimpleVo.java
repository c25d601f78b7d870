/*
 * Keeps a number and an id together in final fields. The factory methods copy both out of a tree
 * node or a simple item, and equality, hashing and the printed form all use both fields.
 */
package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * A member or model given by its number and id; equal when both are equal.
 */
public class SimpleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String number;
    public final Long id;

    public SimpleVo(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number, id);
    }

    public static SimpleVo newOne(IDNumberTreeNode node) {
        return new SimpleVo(node.getNumber(), node.getId());
    }

    public static SimpleVo newOne(SimpleItem item) {
        return new SimpleVo(item.getNumber(), item.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimpleVo)) {
            return false;
        }
        SimpleVo other = (SimpleVo) o;
        // Objects.equals allows null in either field: ("A", null) equals ("A", null) but not ("A",
        // 1L).
        return Objects.equals(number, other.number) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // This uses the same two fields as equals, so instances work as keys of hash maps and
        // sets.
        return Objects.hash(number, id);
    }

    @Override
    public String toString() {
        // For example, number "USD" with id 12 prints as "USD(12)".
        return number + "(" + id + ")";
    }
}
