/*
 * Scheduled task entry that passes its job parameter map to EpbsOlapTraceLogUpgradeService, which
 * copies trace logs by month and records its progress in that map.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class BcmOlapTraceLogUpgradeTask extends AbstractTask {
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		EpbsOlapTraceLogUpgradeService svc = new EpbsOlapTraceLogUpgradeService();
		svc.upgradeOlapTraceLog(map);
	}

}
