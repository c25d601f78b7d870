/*
 * Runs two upgrade steps in order through UpgradeServiceHelper.doUpgrade with one shared watch
 * logger. Both calls use bcm_rptadjust_list on each side and the same third id, and differ only in
 * the first id.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AdjustOperationPermUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger, "4338LG5=MJ10", "bcm_rptadjust_list", "47150e89000000ac", "bcm_rptadjust_list");
        UpgradeServiceHelper.doUpgrade(logger, "4338P+H43Y7K", "bcm_rptadjust_list", "47150e89000000ac", "bcm_rptadjust_list");
        return success();
    }
}
