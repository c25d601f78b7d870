/*
 * A scheduled task that deletes data-collection log rows of log type '0' older than seven days;
 * getPks separately maps an object array to its primary keys.
 */
package kd.fi.bcm.business.datacollet;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.BCMConstant;

/**
 * 数据采集执行日志清理任务
 */
public class DatacollectLogCleanTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DatacollectLogCleanTask.class);

	@Override
	public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
		// 删除七天前的日志
		String sql = "delete from t_bcm_datacollectlog where fcollecttime < DATEADD(NOW(), -7*60*60*24)  and flogtype = '0' ";
		// 7*60*60*24 is 604800, the number of seconds in seven days; rows with any other flogtype
		// are left alone.
		DB.execute(BCMConstant.DBROUTE, sql);
	}

	/**
	 * Returns primary keys in array order; null or empty input gives an empty array.
	 */
	public static Object[] getPks(DynamicObject[] objArray) {
		if (objArray == null || objArray.length == 0) {
			return new Object[0];
		} else {
			Object[] pks = new Object[objArray.length];
			for (int i = 0; i < objArray.length; i++) {
				pks[i] = objArray[i].getPkValue();
			}
			return pks;
		}
	}

}
