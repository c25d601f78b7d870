/*
 * Runs one upgrade step on the adjustment list form by passing a watch logger and two id and
 * form-key pairs, both bcm_rptadjust_list, to UpgradeServiceHelper.doUpgrade, then reporting
 * success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AdjustBatchExportPermUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        UpgradeServiceHelper.doUpgrade(logger, "44W56EJ0U031", "bcm_rptadjust_list", "1G2FW/G3YIL8", "bcm_rptadjust_list");
        return success();
    }
}
