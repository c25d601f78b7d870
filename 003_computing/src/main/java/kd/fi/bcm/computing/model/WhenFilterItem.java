package kd.fi.bcm.computing.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * The conditions of one when(...) argument of a rule's xCopy: value conditions on source columns
 * and source-to-target column matches.
 */
public class WhenFilterItem {

    /**
     * Value conditions and column matches are kept in separate lists, each in the order added. The
     * getters return these live lists.
     */
    private final List<NormalFilterItem> normals = new ArrayList<>(4);
    private final List<SpecialFilterItem> specials = new ArrayList<>(4);

    public List<NormalFilterItem> getNormals() {
        return normals;
    }

    public void addNormal(NormalFilterItem normal) {
        normals.add(normal);
    }

    /**
     * Adds the condition AuditTrail = the given member.
     */
    public void addATNormal(String auditTrail) {
        // The column is the AuditTrail dimension number. A second call adds a second condition and
        // does not replace the first.
        NormalFilterItem normal = new NormalFilterItem(SysDimensionEnum.AuditTrail.getNumber(), "=");
        normal.setValue(auditTrail);
        normals.add(normal);
    }

    public List<SpecialFilterItem> getSpecials() {
        return specials;
    }

    public void addSpecial(SpecialFilterItem special) {
        specials.add(special);
    }
}
