package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers of the members the cube holds besides the dimension's own ones.
 */
public class OlapPresetHelper {

    private OlapPresetHelper() {
    }

    /**
     * The number of an org's derived member, the org as it sits under its parent: "parent_org",
     * e.g. "G1_A"; the org's own number for a root.
     */
    public static String getDeriveNum(DynamicObject org, String parentNumber) {
        String number = org.getString("number");
        // Null and empty both count as no parent, so "A" with parent "" stays "A".
        return parentNumber == null || parentNumber.isEmpty() ? number : parentNumber + "_" + number;
    }
}
