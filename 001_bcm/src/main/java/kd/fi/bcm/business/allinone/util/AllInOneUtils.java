package kd.fi.bcm.business.allinone.util;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks of the one-step consolidation.
 */
public class AllInOneUtils {

    private AllInOneUtils() {
    }

    /**
     * Whether the org's default-currency flow is submitted in the model version; an org the
     * model does not know is not.
     */
    public static boolean isSubmitted(Long modelId, String orgNum, Long scenarioId, Long yearId, Long periodId) {
        // The member is looked up by number, so the model number is read from the id first.
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNum);
        // The not-found node or a non-positive id answers false without reading any status.
        if (org == IDNumberTreeNode.NotFoundTreeNode || org.getId() <= 0L) {
            return false;
        }
        return McStatus.getMcStatus(modelId, org.getId(), scenarioId, yearId, periodId).getFlow().isSubmit();
    }
}
