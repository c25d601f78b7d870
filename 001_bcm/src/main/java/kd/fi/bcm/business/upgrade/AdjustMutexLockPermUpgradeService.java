/*
 * Runs a single upgrade step by handing a watch logger and two id and form-key pairs, both on
 * bcm_rptadjust_list, to UpgradeServiceHelper.doUpgrade, then returning success().
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AdjustMutexLockPermUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger, "4+SVUNI1USG7", "bcm_rptadjust_list", "47150e89000000ac", "bcm_rptadjust_list");
        return success();
    }
}
