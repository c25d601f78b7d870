package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Helpers of the dynamic shareholding ratios.
 */
public class InvDynamicStockRatioHelper {

    private InvDynamicStockRatioHelper() {
    }

    /**
     * The orgs at the highest level among the given ones, the level counting down from the root
     * (the deepest orgs), in the given order.
     */
    public static Collection<IDNumberTreeNode> findHighLevel(List<IDNumberTreeNode> orgs) {
        int highLevel = orgs.stream().mapToInt(InvDynamicStockRatioHelper::level).max().orElse(0);
        List<IDNumberTreeNode> result = new ArrayList<>(2);
        for (IDNumberTreeNode org : orgs) {
            if (level(org) == highLevel) {
                result.add(org);
            }
        }
        return result;
    }

    private static int level(IDNumberTreeNode org) {
        int level = 0;
        for (IDNumberTreeNode node = org.getParent(); node != null; node = node.getParent()) {
            level++;
        }
        return level;
    }
}
