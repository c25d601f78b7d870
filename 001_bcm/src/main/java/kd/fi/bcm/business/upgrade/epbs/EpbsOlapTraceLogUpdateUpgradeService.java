/*
 * Strips a trailing eight zeros from funiqueid in t_epbs_traceoplog on the log route. All rows are
 * scanned first, and for each match a pair of new value and fid is collected. The updates then run
 * as one batch in a new transaction, which rolls back on failure.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;

import org.apache.commons.collections4.CollectionUtils;

//去掉追溯日志funiqueid末尾的00000000
public class EpbsOlapTraceLogUpdateUpgradeService extends BcmUpgradeService{
	
	
	@Override
	public Map<String, Object> upgrade() {
		List<Object[]> params = new ArrayList<>(16);
		
		String field = "fid,funiqueid";
		DataSet pageddataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", DBRoute.log,
				String.format("select %s from t_epbs_traceoplog", field));
		while (pageddataSet.hasNext()){
			Row next = pageddataSet.next();
			Long id = next.getLong("fid");
			Long funiqueid = next.getLong("funiqueid");
			
			String idstr = String.valueOf(funiqueid);
			// Values that do not end in eight zeros are left unchanged, including a null
			// funiqueid, which reads as the text null. For example, 12300000000 becomes 123.
			if(!idstr.endsWith("00000000")) {
				continue;
			}
			List<Object> tParamList = new ArrayList<>(2);
			tParamList.add(Long.parseLong(idstr.substring(0,(idstr.length()-"00000000".length()))));
			tParamList.add(id);
			params.add(tParamList.toArray());
		}
		pageddataSet.close();
		
		String sql = "update t_epbs_traceoplog set funiqueid=? where fid=?";

		// When nothing matches, no transaction is opened.
		if(CollectionUtils.isEmpty(params)) {
			return success();
		}
		try (TXHandle tx = TX.requiresNew();) {
			try {
				DB.executeBatch(DBRoute.log, sql, params);
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("升级失败!", "EpbsParamSetUpgradeService_1",
						"fi-bcm-business")));
			}
		}
		return success();
	}
	
	

}
